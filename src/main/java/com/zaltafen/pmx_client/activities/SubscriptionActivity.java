/*
 * Dialog-style activity that hosts PaymentFragment, telling it whether it was opened from the
 * kiosk. Purchase results from startActivityForResult come back here and are passed on only when
 * the active billing helper is the Google implementation; an uninitialized API is shown as a toast
 * instead of propagating.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.payment.PaymentFragment;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.inappbilling.GoogleInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

public class SubscriptionActivity extends BaseDialogActivity {

    /**
     * Boolean extra read in onCreate; callers put it on the intent that starts this activity.
     */
    public static final String INTENT_KEY_IS_FROM_KIOSK = "is_from_kiosk";

    private boolean mIsFromKiosk;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initIntentExtras();
        // The extras are read first because the fragment is built with the kiosk flag.
        replaceFragment(PaymentFragment.instantiateWithArgs(this, mIsFromKiosk));
    }

    private void initIntentExtras() {
        Bundle intentExtras = getIntent().getExtras();
        // Without extras, mIsFromKiosk keeps its default of false.
        if (intentExtras != null) {
            mIsFromKiosk = intentExtras.getBoolean(INTENT_KEY_IS_FROM_KIOSK);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        tryHandleGooglePurchaseIntentIfNeeded(requestCode, resultCode, data);
    }

    private void tryHandleGooglePurchaseIntentIfNeeded(final int requestCode, final int resultCode, final Intent data) {
        try {
            handlePurchaseIntentIfNeeded(requestCode, resultCode, data);
        } catch (final ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    private void handlePurchaseIntentIfNeeded(final int requestCode, final int resultCode, final Intent data)
            throws ApiNotInitializedException {
        InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        // Results are ignored when any other billing helper type is active.
        if (inAppBillingHelper instanceof GoogleInAppBillingHelper) {
            ((GoogleInAppBillingHelper) inAppBillingHelper).handlePurchaseIntentIfNeeded(requestCode, resultCode, data);
        }
    }
}
