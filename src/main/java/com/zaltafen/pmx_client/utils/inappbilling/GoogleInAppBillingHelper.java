/*
 * Google Play side of the shared in-app billing flow: it wraps a GoogleIabServiceHelper that
 * initInAppBilling creates and binds, and routes purchases, price lookups, subscription details
 * and restores through it. A purchase starts in purchaseCover or purchaseSubscription, comes back
 * through the activity result into handlePurchaseIntentIfNeeded, and its receipt is posted to the
 * server as a cover or subscription receipt depending on the inherited mPurchaseType. Restores
 * collect owned covers and subscriptions, parse them into GoogleReceipt objects and send them as
 * one JSON request. Most methods dereference the wrapped helper, so initInAppBilling must run
 * before them.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.models.inappbilling.GoogleReceipt;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

import java.util.ArrayList;
import java.util.List;

public class GoogleInAppBillingHelper extends InAppBillingHelper {

    private static final String LOG_TAG = "GoogleInAppBillingHelper";
    /**
     * Null until initInAppBilling runs; unbindServices releases its connection but keeps the
     * reference.
     */
    private GoogleIabServiceHelper mGoogleIabHelper;

    public GoogleInAppBillingHelper(Context context) {
        super(context);
    }

    @Override
    public void initInAppBilling() {
        mGoogleIabHelper = new GoogleIabServiceHelper(mContext);
        mGoogleIabHelper.setUpServiceConnection();
    }

    /**
     * Rebinds only when a helper exists and has lost its connection, so it does nothing before
     * initInAppBilling and nothing when already connected.
     */
    public void checkServiceConnection() {
        if (mGoogleIabHelper != null && !mGoogleIabHelper.isServiceConnected()) {
            mGoogleIabHelper.setUpServiceConnection();
        }
    }

    @Override
    protected void purchaseCover(Cover cover, Activity presentingActivity) {
        // An empty or null product id is rejected before the readiness check, so the user sees the
        // invalid-product toast even when billing is unavailable.
        if (TextUtils.isEmpty(cover.mGoogleProductId))
            showToast(R.string.toast_product_invalid);
        else if (!mGoogleIabHelper.isReady())
            showToast(R.string.toast_no_iab_support);
        else
            mGoogleIabHelper.purchaseCover(presentingActivity, cover.mGoogleProductId);
    }

    @Override
    protected void purchaseSubscription(SubscriptionType subscriptionType, Activity presentingActivity) {
        if (TextUtils.isEmpty(subscriptionType.mGoogleProductId))
            showToast(R.string.toast_product_invalid);
        else if (!mGoogleIabHelper.isReady())
            showToast(R.string.toast_no_iab_support);
        else
            mGoogleIabHelper.purchaseSubscription(presentingActivity, subscriptionType.mGoogleProductId);
    }

    /**
     * Any non-OK result, a request the helper does not recognise, or a non-Google-store build
     * means the intent is ignored with no toast or server call.
     */
    public void handlePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent data) throws ApiNotInitializedException {
        if (Branding.isGoogleAppStore() && isValidPurchaseIntent(requestCode, resultCode, data))
            sendGoogleReceiptToServer(mGoogleIabHelper.getPurchaseReceipt(data));
    }

    private boolean isValidPurchaseIntent(int requestCode, int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK && mGoogleIabHelper != null && mGoogleIabHelper.isValidPurchaseIntent(requestCode, data);
    }

    private void sendGoogleReceiptToServer(String receiptData) throws ApiNotInitializedException {
        // Only COVER selects the cover endpoint; every other purchase type is sent as a
        // subscription receipt.
        if (mPurchaseType == PurchaseType.COVER)
            ServerHelper.sendGoogleCoverReceiptToServer(receiptData, createPurchaseRequestListener(receiptData));
        else
            ServerHelper.sendGoogleSubscriptionReceiptToServer(receiptData, createPurchaseRequestListener(receiptData));
    }

    @Override
    public List<SubscriptionInfo> getValidSubscriptionInfos(List<SubscriptionType> subscriptionTypes) {
        List<String> subscriptionJsonDetails = mGoogleIabHelper.getSubscriptionDetails(getGoogleProductIdsOfSubscriptionTypes(subscriptionTypes));
        return getSubscriptionInfosOfSubscriptionDetails(subscriptionJsonDetails);
    }

    /**
     * Types without a Google id are skipped, so the list can be shorter than the input and the
     * returned infos need not line up with it by index.
     */
    private ArrayList<String> getGoogleProductIdsOfSubscriptionTypes(List<SubscriptionType> subscriptionTypes) {
        ArrayList<String> ids = new ArrayList<>();
        for (SubscriptionType subscriptionType : subscriptionTypes) {
            if (!TextUtils.isEmpty(subscriptionType.mGoogleProductId))
                ids.add(subscriptionType.mGoogleProductId);
        }

        return ids;
    }

    private List<SubscriptionInfo> getSubscriptionInfosOfSubscriptionDetails(List<String> subscriptionDetails) {
        List<SubscriptionInfo> subscriptionInfos = new ArrayList<>();
        for (String subscriptionDetail : subscriptionDetails) {
            // Each detail must be a JSON object; getAsJsonObject throws otherwise, which stops the
            // whole loop.
            JsonObject jsonObject = new JsonParser().parse(subscriptionDetail).getAsJsonObject();
            JsonElement productIdElement = jsonObject.get("productId");
            JsonElement priceElement = jsonObject.get("price");

            // For {"productId":"gold","price":"1.99"} toString gives "\"gold\"" and "\"1.99\"",
            // which the replacements below reduce to gold and 1.99.
            String productId = productIdElement.toString();
            String price = priceElement.toString();

            // toString() keeps the JSON quotes around string values
            productId = productId.replace("\"", "");
            price = price.replace("\"", "");

            subscriptionInfos.add(new SubscriptionInfo(productId, price));
        }

        return subscriptionInfos;
    }

    @Override
    public String getEditionPrice(String googleProductId) throws Exception {
        return mGoogleIabHelper.getCoverPrice(googleProductId);
    }

    @Override
    public void handleRestorePurchases() {
        // An empty list, whether from a helper that is not ready or from receipts that all failed
        // to parse, ends in the nothing-to-restore toast instead of a request.
        List<GoogleReceipt> googleReceipts = getGooglePurchaseReceipts();

        if (googleReceipts.size() > 0)
            sendRestoreRequest(googleReceipts);
        else
            Toaster.toastLong(R.string.toast_nothing_to_restore);
    }

    private List<GoogleReceipt> getGooglePurchaseReceipts() {
        List<GoogleReceipt> receipts = new ArrayList<>();
        if (mGoogleIabHelper.isReady()) {
            List<String> googlePurchasedCoversData = mGoogleIabHelper.getPurchasedCoversData();
            List<String> googlePurchasedSubscriptionsData = mGoogleIabHelper.getPurchasedSubscriptionsData();
            // Covers are added before subscriptions, so that order is kept in the restore request.
            receipts.addAll(getGooglePurchaseReceipts(googlePurchasedCoversData));
            receipts.addAll(getGooglePurchaseReceipts(googlePurchasedSubscriptionsData));
        }

        return receipts;
    }

    private List<GoogleReceipt> getGooglePurchaseReceipts(List<String> purchasedProductsData) {
        ArrayList<GoogleReceipt> googlePurchaseReceipts = new ArrayList<>();

        for (int i = 0; i < purchasedProductsData.size(); i++)
            tryAddGoogleReceipt(googlePurchaseReceipts, purchasedProductsData.get(i));

        return googlePurchaseReceipts;
    }

    private void tryAddGoogleReceipt(List<GoogleReceipt> googlePurchaseReceipts, String googlePurchasedCoverData) {
        // A receipt that fails to parse is logged and left out, so one bad entry does not cancel
        // the restore of the others.
        try {
            addGoogleReceipt(googlePurchaseReceipts, googlePurchasedCoverData);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryAddGoogleReceipt ::", e);
        }
    }

    private void addGoogleReceipt(List<GoogleReceipt> googlePurchaseReceipts, String googlePurchasedCoverData) throws Exception {
        GoogleReceipt receipt = GsonHelper.parseGoogleReceiptFromJson(googlePurchasedCoverData);
        googlePurchaseReceipts.add(receipt);
    }

    private void sendRestoreRequest(List<GoogleReceipt> receipts) {
        // The receipts are copied into a fresh ArrayList before being turned into JSON.
        String receiptsJson = GsonHelper.parsePurchaseReceiptsToJson(new ArrayList<>(receipts));

        try {
            // If the server API is not initialised, its message is shown as a toast and no restore
            // request is sent.
            ServerHelper.sendGoogleRestoreRequest(receiptsJson, createRestoreRequestListener());
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    @Override
    public boolean isServiceConnected() {
        // All three checks must pass; a helper that was never created counts as disconnected.
        return super.isServiceConnected() && mGoogleIabHelper != null && mGoogleIabHelper.isServiceConnected();
    }

    @Override
    public void unbindServices() {
        // The superclass services are unbound first, then the Google billing connection.
        super.unbindServices();
        mGoogleIabHelper.unbindServiceConnection();
    }
}
