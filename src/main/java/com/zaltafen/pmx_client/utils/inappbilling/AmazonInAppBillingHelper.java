/*
 * Runs in-app billing through Amazon's PurchasingService: it registers AmazonPurchaseListener,
 * starts purchases and restores, and forwards Amazon receipts to the server. PurchasingService
 * calls return at once and their results come back through the listener. The listener looks up the
 * shared InAppBillingHelper instance and calls setAvailableSubscriptionIds,
 * sendPurchaseResponseToServer or handleSendAmazonRestoreRequest on it. initInAppBilling must run
 * first, because every purchase and restore checks mIsRegistered and only shows a toast when it is
 * unset.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.exceptions.ProductNotFoundException;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonInAppBillingHelper extends InAppBillingHelper {
    /**
     * Set once the listener is registered; stays false when the database has no Amazon product
     * IDs, which blocks purchases and restores.
     */
    private boolean mIsRegistered;
    /**
     * Subscription SKUs with their price text, filled from product data; each response appends
     * entries rather than replacing them.
     */
    private List<SubscriptionInfo> mValidAmazonSubscriptionIds;
    /**
     * Price text per SKU of entitled products; a later response overwrites the price of a SKU
     * already present.
     */
    private Map<String, String> mEditionPriceTextMap;

    public AmazonInAppBillingHelper(Context context) {
        super(context);
        mValidAmazonSubscriptionIds = new ArrayList<>();
        mEditionPriceTextMap = new HashMap<>();
    }

    @Override
    public void initInAppBilling() {
        // With no product IDs nothing is registered, so purchases and restores later end in a
        // toast.
        Set<String> productIds = DatabaseHelper.getAllAmazonProductIds();
        if (!Utils.isCollectionEmpty(productIds)) {
            registerAmazonPurchaseListener();
            requestProductData(productIds);
        }
    }

    private void registerAmazonPurchaseListener() {
        PurchasingService.registerListener(mContext, new AmazonPurchaseListener());
        PurchasingService.getUserData();
        mIsRegistered = true;
    }

    private void requestProductData(Set<String> productIds) {
        if (mIsRegistered) {
            PurchasingService.getProductData(productIds);
        } else {
            Toaster.toastLong(R.string.toast_restart_app_to_fix_error);
        }
    }

    @Override
    protected void purchaseCover(Cover cover, Activity activity) {
        // TextUtils.isEmpty also covers a null id, so a cover without an Amazon SKU shows an
        // invalid-product toast instead of reaching the purchase service.
        if (TextUtils.isEmpty(cover.mAmazonProductId)) {
            showToast(R.string.toast_product_invalid);
        } else {
            purchaseProduct(cover.mAmazonProductId);
        }
    }

    private void purchaseProduct(String sku) {
        if (mIsRegistered) {
            // The outcome arrives later in AmazonPurchaseListener.onPurchaseResponse, not as a
            // return value.
            PurchasingService.purchase(sku);
        } else {
            Toaster.toastLong(R.string.toast_restart_app_to_fix_error);
        }
    }

    @Override
    protected void purchaseSubscription(SubscriptionType subscriptionType, Activity activity) {
        if (TextUtils.isEmpty(subscriptionType.mAmazonProductId)) {
            showToast(R.string.toast_product_invalid);
        } else {
            purchaseProduct(subscriptionType.mAmazonProductId);
        }
    }

    public void sendPurchaseResponseToServer(String purchaseResponse) throws ApiNotInitializedException {
        // mPurchaseType is the inherited purchase type; any value other than COVER is sent to the
        // subscription endpoint.
        if (mPurchaseType == PurchaseType.COVER) {
            sendCoverPurchaseResponseToServer(purchaseResponse, createPurchaseRequestListener(purchaseResponse));
        } else {
            sendSubscriptionPurchaseResponseToServer(purchaseResponse, createPurchaseRequestListener(purchaseResponse));
        }
    }

    private void sendCoverPurchaseResponseToServer(String purchaseResponse, RequestListener<Reader> purchaseRequestListener)
            throws ApiNotInitializedException {
        ServerHelper.sendAmazonCoverPurchaseResponseToServer(purchaseResponse, purchaseRequestListener);
    }

    private void sendSubscriptionPurchaseResponseToServer(String purchaseResponse, RequestListener<Reader> purchaseRequestListener)
            throws ApiNotInitializedException {
        ServerHelper.sendAmazonSubscriptionPurchaseResponseToServer(purchaseResponse, purchaseRequestListener);
    }

    @Override
    public List<SubscriptionInfo> getValidSubscriptionInfos(List<SubscriptionType> subscriptionTypes) {
        return mValidAmazonSubscriptionIds;
    }

    @Override
    public String getEditionPrice(String productId) throws Exception {
        String editionPrice = mEditionPriceTextMap.get(productId);

        // A null here means either product data has not arrived yet or the SKU is not an entitled
        // product, for example a subscription SKU.
        if (editionPrice == null) {
            throw new ProductNotFoundException(productId);
        }

        return editionPrice;
    }

    /**
     * Sorts the products of a product data response by type: subscriptions go into
     * mValidAmazonSubscriptionIds, entitled products into the price map, and any other product
     * type is skipped.
     */
    public void setAvailableSubscriptionIds(ProductDataResponse response) {
        for (final Map.Entry<String, Product> pair : response.getProductData().entrySet()) {
            Product product = pair.getValue();

            if (product.getProductType() == ProductType.SUBSCRIPTION) {
                mValidAmazonSubscriptionIds.add(new SubscriptionInfo(product.getSku(), product.getPrice()));
            } else if (product.getProductType() == ProductType.ENTITLED) {
                mEditionPriceTextMap.put(product.getSku(), product.getPrice());
            }
        }
    }

    @Override
    public void handleRestorePurchases() {
        requestPurchaseUpdates();
    }

    private void requestPurchaseUpdates() {
        if (mIsRegistered) {
            // Passing true asks for the full purchase history rather than only changes since the
            // last request; the result arrives in onPurchaseUpdatesResponse.
            PurchasingService.getPurchaseUpdates(true);
        } else {
            Toaster.toastLong(R.string.toast_nothing_to_restore);
        }
    }

    public void handleSendAmazonRestoreRequest(PurchaseUpdatesResponse response) {
        sendAmazonRestoreRequest(response);
    }

    private void sendAmazonRestoreRequest(PurchaseUpdatesResponse response) {
        // The whole updates response is serialized to JSON, so the server receives it as one
        // restore request.
        String requestStr = GsonHelper.parseAmazonPurchaseUpdatesResponseToJson(response);
        trySendRestoreRequest(requestStr);
    }

    private void trySendRestoreRequest(String jsonRequest) {
        try {
            ServerHelper.sendAmazonRestoreRequest(jsonRequest, createRestoreRequestListener());
        } catch (ApiNotInitializedException e) {
            // A server API that is not initialized is reported only as a toast with the exception
            // message.
            Toaster.toastLong(e.getMessage());
        }
    }
}
