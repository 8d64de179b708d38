/*
 * Builds a payment screen from up to two child fragments, a purchase list and the user's active
 * subscriptions, each added only when its branding flag is on. The kiosk flag travels through the
 * arguments bundle: instantiateWithArgs stores it, onCreate reads it back, and onCreateView uses
 * it to pick the kiosk or reader variant of the purchase fragment.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.Branding;

public class PaymentFragment extends BaseFragment {
    public static final String LOG_TAG = PaymentFragment.class.getSimpleName();

    private static final String BUNDLE_KEY_IS_FROM_KIOSK = "bundle_key_is_from_kiosk";

    private boolean mIsFromKiosk;

    public static PaymentFragment instantiateWithArgs(Context context, boolean isFromKiosk) {
        // Fragment.instantiate builds the instance through its no-argument constructor; the
        // arguments are attached right after so they survive recreation.
        PaymentFragment fragment = (PaymentFragment) instantiate(context, PaymentFragment.class.getName());

        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_IS_FROM_KIOSK, isFromKiosk);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArguments();
    }

    private void initArguments() {
        final Bundle bundle = getArguments();
        // Without arguments the flag keeps its default of false, so the reader variant is used.
        if (bundle != null) {
            mIsFromKiosk = bundle.getBoolean(BUNDLE_KEY_IS_FROM_KIOSK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.kiosk_payment_fragment_layout, container, false);
        // Runs before the view is returned, when onAttach has already set mContext, which the
        // purchase fragment factories receive.
        initViews(result);

        return result;
    }

    private void initViews(View root) {
        initPurchaseFragmentIfNeeded();
        initUserSubscriptionFragmentIfNeeded();
    }

    private void initPurchaseFragmentIfNeeded() {
        if (Branding.getBoolean("iap_subscription_purchase_enabled")) {
            initPurchaseFragment();
        }
    }

    private void initPurchaseFragment() {
        // The two variants carry a different origin label, which the purchase fragment uses for
        // its analytics event and its description text.
        if (mIsFromKiosk) {
            replaceFragment(R.id.kiosk_payment_purchase_fragment_container, PurchaseFragment.instantiateForKiosk(mContext));
        } else {
            replaceFragment(R.id.kiosk_payment_purchase_fragment_container, PurchaseFragment.instantiateForReader(mContext));
        }
    }

    private void initUserSubscriptionFragmentIfNeeded() {
        if (Branding.getBoolean("active_subscription_view_enabled")) {
            initUserSubscriptionFragment();
        }
    }

    private void initUserSubscriptionFragment() {
        replaceFragment(R.id.kiosk_payment_user_subscription_fragment_container, UserSubscriptionsFragment.instantiateDefault(getActivity()));
    }
}
