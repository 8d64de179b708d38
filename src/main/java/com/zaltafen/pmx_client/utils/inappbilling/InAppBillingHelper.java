/*
 * Chooses one billing backend for the whole process and supplies the purchase flow that every
 * backend shares. getInstance builds the backend on first use from branding and stored payment
 * preferences: PayPal, Google Play or Amazon. Purchases go through the public ...IfNetwork
 * methods, which record mPurchaseType, check connectivity and then call the subclass's
 * purchaseCover or purchaseSubscription. Subclasses attach the listeners built here to their
 * server requests, so a server answer becomes a success or failure event on the event bus,
 * followed by an account refresh.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.inappbilling.viasms.SMSInAppBillingHelper;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.util.List;

public abstract class InAppBillingHelper {

    private static final String LOG_TAG = InAppBillingHelper.class.getSimpleName();

    /**
     * Shared singleton used by getInstance, isServiceConnected and unbindServices; when it is
     * null, the next getInstance rebuilds it.
     */
    private static InAppBillingHelper mInstance;

    protected Context mContext;
    /**
     * Set by purchaseCoverIfNetwork or purchaseSubscriptionIfNetwork before a purchase starts, and
     * copied into the PurchaseSuccessEvent by invokePurchaseSuccess, so it has to be set before
     * the purchase listener fires.
     */
    protected PurchaseType mPurchaseType;

    /**
     * Builds the backend only on first use; later calls return the same object until setInstance,
     * initInAppBillingHelper or unbindServices replaces or clears it.
     */
    public static InAppBillingHelper getInstance() {
        if (mInstance == null) {
            initInAppBillingHelper();
        }
        // Runs on every call, not only on creation, so a Google backend has its service connection
        // checked each time it is fetched.
        checkServiceConnectionIfGoogle();
        return mInstance;
    }

    /**
     * Replaces the singleton as given; initInAppBilling is not called here.
     */
    public static void setInstance(InAppBillingHelper instance) {
        mInstance = instance;
    }

    /**
     * Always builds a new backend and overwrites any existing one. PayPal is picked only when the
     * "paypal_enabled" branding flag and the stored PayPal preference are both true; with the flag
     * true but store billing preferred, the store helper is built.
     */
    public static void initInAppBillingHelper() {
        if (Branding.getBoolean("paypal_enabled") && PreferencesHelper.isPaymentMethodPaypal()) {
            mInstance = createPaypalInAppBillingHelper();
        } else {
            mInstance = createStoreInAppBillingHelper();
        }
        mInstance.initInAppBilling();
    }

    private static PaypalInAppBillingHelper createPaypalInAppBillingHelper() {
        return new PaypalInAppBillingHelper(PMXApplication.getInstance());
    }

    private static InAppBillingHelper createSMSInAppBillingHelper() {
        return new SMSInAppBillingHelper(PMXApplication.getInstance());
    }

    private static InAppBillingHelper createStoreInAppBillingHelper() {
        // Any branding other than the Google store gets the Amazon helper.
        if (Branding.isGoogleAppStore()) {
            return new GoogleInAppBillingHelper(PMXApplication.getInstance());
        } else {
            return new AmazonInAppBillingHelper(PMXApplication.getInstance());
        }
    }

    private static void checkServiceConnectionIfGoogle() {
        if (mInstance instanceof GoogleInAppBillingHelper) {
            ((GoogleInAppBillingHelper)mInstance).checkServiceConnection();
        }
    }

    public InAppBillingHelper(Context context) {
        mContext = context;
    }

    public abstract void initInAppBilling();

    public abstract List<SubscriptionInfo> getValidSubscriptionInfos(List<SubscriptionType> subscriptionTypes);

    public abstract String getEditionPrice(String editionId) throws Exception;

    public abstract void handleRestorePurchases();

    protected abstract void purchaseCover(final Cover cover, final Activity activity);

    protected abstract void purchaseSubscription(final SubscriptionType type, final Activity activity);

    /**
     * Records the purchase type first, so a later success event carries COVER; without network
     * only a toast is shown and the backend is never called.
     */
    public void purchaseCoverIfNetwork(final Cover cover, final Activity activity) {
        mPurchaseType = PurchaseType.COVER;
        if (isNetworkAvailable()) {
            handlePurchaseCover(cover, activity);
        } else {
            showToast(R.string.toast_no_internet_connection);
        }
    }

    protected boolean isNetworkAvailable() {
        return NetworkHelper.isNetworkAvailable();
    }


    /**
     * The payment-method dialog appears only when PayPal is enabled in branding and the user has
     * not chosen yet; after a choice, setPreferences marks it as chosen and later purchases go
     * straight to purchaseCover.
     */
    private void handlePurchaseCover(final Cover cover, final Activity activity) {
        if (Branding.getBoolean("paypal_enabled") && !PreferencesHelper.isPaymentMethodChosen()) {
            openChoosePaymentMethodDialog(cover, activity);
        } else {
            purchaseCover(cover, activity);
        }
    }


    /**
     * Both buttons lead to handleChosenInAppBillingHelper; closing the dialog without pressing a
     * button starts no purchase.
     */
    protected void openChoosePaymentMethodDialog(final Cover cover, final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.choose_payment_message).setTitle(R.string.choose_payment_title);

        // 1 = PayPal, 0 = store billing
        builder.setPositiveButton(R.string.payment_method_paypal, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleChosenInAppBillingHelper(1, cover, activity);
            }
        });

        builder.setNegativeButton(R.string.payment_method_store, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleChosenInAppBillingHelper(0, cover, activity);
            }
        });

        builder.show();
    }

    /**
     * Order matters: the preference is stored before initInAppBillingHelper reads it, and the
     * purchase goes to the freshly built mInstance rather than to this object, so choosing PayPal
     * routes the cover to the PayPal helper.
     */
    private void handleChosenInAppBillingHelper(int type, Cover cover, Activity activity) {
        setPreferences(type);
        initInAppBillingHelper();
        mInstance.purchaseCover(cover, activity);
    }

    private void setPreferences(int type) {
        PreferencesHelper.setPaymentMethod(type);
        PreferencesHelper.setPaymentMethodChosen(true);
    }


    protected void showToast(int textId) {
        Toaster.toastShort(textId);
    }

    /**
     * Unlike covers, subscriptions skip the payment-method dialog and go straight to this backend.
     */
    public void purchaseSubscriptionIfNetwork(final SubscriptionType subscriptionType, final Activity activity) {
        mPurchaseType = PurchaseType.SUBSCRIPTION;
        if (isNetworkAvailable()) {
            purchaseSubscription(subscriptionType, activity);
        } else {
            showToast(R.string.toast_no_internet_connection);
        }
    }

    /**
     * Captures the receipt JSON so the success event can carry it; on a response, the event is
     * posted first and the account is then refreshed.
     */
    protected RequestListener<Reader> createPurchaseRequestListener(final String receiptJson) {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader responseReader, int statusCode) {
                invokePurchaseSuccess(receiptJson);
                sendUpdateAccountRequest(createAccountListener());
                Log.i(LOG_TAG, ":: onResponse :: purchase was successful");
            }

            @Override
            public void onResponseFailed(Exception exception) {
                invokePurchaseFailed();
                Log.e(LOG_TAG, ":: onResponseFailed :: purchase failed", exception);
            }
        };
    }

    protected void invokePurchaseSuccess(final String receiptJson) {
        EventBusProvider.getInstance().post(new PurchaseSuccessEvent(mPurchaseType, receiptJson));
    }

    protected void sendUpdateAccountRequest(final AccountCreationListener listener) {
        AccountHelper.sendUpdateAccountRequest(listener);
    }

    protected void invokePurchaseFailed() {
        EventBusProvider.getInstance().post(new PurchaseFailedEvent());
    }

    /**
     * The outcome of the account refresh is only logged; neither branch changes billing state or
     * informs the user.
     */
    private AccountCreationListener createAccountListener() {
        return new AccountCreationListener() {
            @Override
            public void onAccountCreatedOrUpdated() {
                DebugLogger.i(" :: onAccountCreatedOrUpdated :: Account updated");
            }

            @Override
            public void onAccountCreationFailed() {
                DebugLogger.w(" :: onAccountCreatedOrUpdated :: Account update failed");
            }
        };
    }

    /**
     * Used for restoring purchases: on a response it refreshes the account and shows a long toast;
     * on failure it puts the exception message in the failure toast.
     */
    protected RequestListener<Reader> createRestoreRequestListener() {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader responseReader, int statusCode) {
                sendUpdateAccountRequest(createAccountListener());
                Toaster.toastLong(R.string.toast_restore_finished);
            }

            @Override
            public void onResponseFailed(Exception exception) {
                Toaster.toastLong(R.string.toast_restore_failed, exception.getMessage());
            }
        };
    }

    /**
     * Reports whether the shared singleton exists, whichever object it is called on.
     */
    public boolean isServiceConnected() {
        return mInstance != null;
    }

    /**
     * Clears the shared singleton, so the next getInstance builds and initialises a new backend.
     */
    public void unbindServices() {
        mInstance = null;
    }
}
