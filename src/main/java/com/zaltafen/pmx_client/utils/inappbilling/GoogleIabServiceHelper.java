/*
 * Binds asynchronously: setUpServiceConnection only starts the binding, and the later
 * onServiceConnected callback sets the service and the ready flag, so until then getCoverPrice
 * throws and getSubscriptionDetails returns an empty list. Purchases go out as a buy intent
 * started on the caller's activity; the result returns to that activity, which checks it with
 * isValidPurchaseIntent and reads it with getPurchaseReceipt. Restoring reads owned items page by
 * page. unbindServiceConnection clears binding, service and ready flag together, and every setup
 * begins with it.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.inappbilling.SkuDetailInfo;
import com.zaltafen.pmx_client.utils.Toaster;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3): binds to it, reads prices and
 * purchases, and starts the purchase flow. Where the service can not be bound, or gives no
 * usable binder, the helper stays not ready: nothing can be bought or restored through it.
 */
public class GoogleIabServiceHelper {

    private static final String LOG_TAG = GoogleIabServiceHelper.class.getSimpleName();

    /**
     * Public so the activity's onActivityResult can pass its request code to
     * isValidPurchaseIntent, which accepts only this value.
     */
    public static final int REQUEST_CODE_PURCHASE = 10001;

    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";
    private static final int API_VERSION = 3;
    /**
     * The billing service's success response code; every other code is treated as failure.
     */
    private static final int RESULT_OK = 0;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Keys of the bundles and intent extras the service exchanges; a key it does not send reads
     * back as null from getString or getStringArrayList.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private Context mContext;
    private ServiceConnection mServiceConnection;
    private IInAppBillingService mService;
    private boolean mIsBound;
    /**
     * Volatile, so a read on another thread sees the latest value written by the connection
     * callbacks or by unbind.
     */
    private volatile boolean mIsReady;

    public GoogleIabServiceHelper(Context context) {
        mContext = context;
    }

    /**
     * Ready means bound to a service that supports in-app billing for this app. Called again while
     * not connected, it first drops the earlier binding.
     */
    public void setUpServiceConnection() {
        // Also resets the service and the ready flag, so isReady stays false until the new
        // connection calls back.
        unbindServiceConnection();

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                // Readiness needs a remote call on top of the binder; when it answers a non-zero
                // code or throws, isServiceConnected is true while isReady stays false.
                mIsReady = isBillingSupported();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The binding itself stays registered, so mIsBound is kept and a later unbind
                // still releases it.
                mService = null;
                mIsReady = false;
            }
        };

        Intent intent = new Intent(BIND_ACTION);
        // Restricts the intent to the Play Store package, so the binding resolves to that app's
        // service.
        intent.setPackage(VENDING_PACKAGE);
        try {
            // The result decides whether unbindServiceConnection later calls unbindService.
            mIsBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            mIsBound = false;
        }

        // Without a binding no callback arrives, so mIsReady stays false.
        if (!mIsBound) {
            Log.w(LOG_TAG, ":: setUpServiceConnection :: the billing service is not available");
        }
    }

    private boolean isBillingSupported() {
        try {
            // The null check covers a call made before the connection exists.
            return mService != null
                    && mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP) == RESULT_OK;
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: isBillingSupported ::", e);
            return false;
        }
    }

    public boolean isServiceConnected() {
        return mService != null;
    }

    public boolean isReady() {
        return mIsReady;
    }

    public void unbindServiceConnection() {
        // Android throws when unbindService gets a connection that is not registered, hence the
        // flag check.
        if (mIsBound) {
            mContext.unbindService(mServiceConnection);
            mIsBound = false;
        }
        mService = null;
        mIsReady = false;
    }

    public void purchaseCover(Activity activity, String productId) {
        purchase(activity, productId, ITEM_TYPE_INAPP);
    }

    public void purchaseSubscription(Activity activity, String productId) {
        purchase(activity, productId, ITEM_TYPE_SUBS);
    }

    /**
     * Opens Google Play's purchase screen; its answer comes back to the activity's
     * onActivityResult with REQUEST_CODE_PURCHASE. A refusal is shown as a toast.
     */
    private void purchase(Activity activity, String productId, String itemType) {
        try {
            // The last argument is the developer payload, passed as null.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), productId, itemType, null);
            int responseCode = buyIntentBundle.getInt(RESPONSE_CODE);
            // Turning the code into an exception lets the catch below show it, e.g. a code of 7
            // toasts with the text "billing response code 7".
            if (responseCode != RESULT_OK) {
                throw new Exception("billing response code " + responseCode);
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            // An empty fill-in intent and zero flags leave the buy intent as the service built it.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_PURCHASE,
                    new Intent(), 0, 0, 0);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: purchase ::", e);
            Toaster.toastLong(R.string.toast_error_in_app_billing, e.getMessage());
        }
    }

    public boolean isValidPurchaseIntent(int requestCode, Intent data) {
        // A missing RESPONSE_CODE extra defaults to RESULT_OK, so such an intent passes as long as
        // it carries purchase data.
        return requestCode == REQUEST_CODE_PURCHASE && data != null
                && data.getIntExtra(RESPONSE_CODE, RESULT_OK) == RESULT_OK
                && data.getStringExtra(INAPP_PURCHASE_DATA) != null;
    }

    /**
     * The receipt is Google's purchase JSON (orderId, packageName, productId, purchaseTime,
     * purchaseState, developerPayload, purchaseToken), the same form the restore lists hold.
     */
    public String getPurchaseReceipt(Intent data) {
        return data.getStringExtra(INAPP_PURCHASE_DATA);
    }

    /**
     * @return one JSON object per product, with at least "productId" and "price"
     */
    public List<String> getSubscriptionDetails(ArrayList<String> productIds) {
        try {
            return getSkuDetails(productIds, ITEM_TYPE_SUBS);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getSubscriptionDetails ::", e);
            return new ArrayList<>();
        }
    }

    /**
     * The price as Google Play formats it for the user, e.g. "2,99 €".
     */
    public String getCoverPrice(String productId) throws Exception {
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add(productId);
        List<String> details = getSkuDetails(productIds, ITEM_TYPE_INAPP);
        if (details.isEmpty()) {
            throw new Exception("no price for product " + productId);
        }
        // Only the first detail is read, the one for the single id that was asked for.
        return new Gson().fromJson(details.get(0), SkuDetailInfo.class).mPrice;
    }

    private List<String> getSkuDetails(ArrayList<String> productIds, String itemType) throws Exception {
        if (!mIsReady) {
            throw new Exception("the billing service is not available");
        }
        // An empty id list returns at once, with no service call.
        if (productIds.isEmpty()) {
            return new ArrayList<>();
        }

        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, productIds);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        if (skuDetails.getInt(RESPONSE_CODE) != RESULT_OK) {
            throw new Exception("billing response code " + skuDetails.getInt(RESPONSE_CODE));
        }
        ArrayList<String> detailsList = skuDetails.getStringArrayList(DETAILS_LIST);
        // A missing list becomes an empty one, so callers never get null.
        return detailsList == null ? new ArrayList<String>() : detailsList;
    }

    public List<String> getPurchasedCoversData() {
        return getPurchasesData(ITEM_TYPE_INAPP);
    }

    public List<String> getPurchasedSubscriptionsData() {
        return getPurchasesData(ITEM_TYPE_SUBS);
    }

    /**
     * Follows the continuation token through every page of owned items. A failure is logged and
     * ends the list with what was read so far.
     */
    private List<String> getPurchasesData(String itemType) {
        List<String> purchasesData = new ArrayList<>();
        // A null token asks the service for the first page.
        String continuationToken = null;
        try {
            do {
                Bundle purchases = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continuationToken);
                if (purchases.getInt(RESPONSE_CODE) != RESULT_OK) {
                    // A failing page stops paging but keeps earlier pages, e.g. page one with 100
                    // items and a token, then a failing page two, returns those 100.
                    break;
                }
                ArrayList<String> dataList = purchases.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                if (dataList != null) {
                    purchasesData.addAll(dataList);
                }
                // No token in the answer means the last page was read and ends the loop.
                continuationToken = purchases.getString(INAPP_CONTINUATION_TOKEN);
            } while (continuationToken != null);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getPurchasesData ::", e);
        }
        return purchasesData;
    }
}
