/*
 * Receives the asynchronous callbacks from Amazon's PurchasingService and routes them to the
 * shared InAppBillingHelper instance. Each callback acts only when that instance is an
 * AmazonInAppBillingHelper; otherwise the response is dropped without any message. Product data
 * fills the helper's subscription and price collections, and successful purchases are serialized
 * to JSON and sent to the server. Purchase updates become a restore request.
 */
package com.zaltafen.pmx_client.utils.inappbilling;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

public class AmazonPurchaseListener implements PurchasingListener {
    /**
     * User data is requested at registration, but its response is not used.
     */
    @Override
    public void onUserDataResponse(UserDataResponse response) {
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        setAvailableAmazonSubscriptionIds(response);
    }

    private void setAvailableAmazonSubscriptionIds(ProductDataResponse response) {
        InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        if (inAppBillingHelper instanceof AmazonInAppBillingHelper) {
            ((AmazonInAppBillingHelper) inAppBillingHelper).setAvailableSubscriptionIds(response);
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        if (response == null) {
            Toaster.toastLong(R.string.toast_product_invalid);
        } else {
            tryHandlePurchaseResponse(response);
        }
    }

    private void tryHandlePurchaseResponse(PurchaseResponse response) {
        try {
            handlePurchaseResponse(response);
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(e.getMessage());
        }
    }

    private void handlePurchaseResponse(PurchaseResponse response) throws ApiNotInitializedException {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                sendPurchaseResponseToServer(response);
                break;
            case INVALID_SKU:
                Toaster.toastLong(R.string.toast_product_invalid);
                break;
            // Any other status, such as a failed or already-owned purchase, ends without feedback
            // to the user.
            default:
                break;
        }
    }

    private void sendPurchaseResponseToServer(PurchaseResponse response) throws ApiNotInitializedException {
        InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        if (inAppBillingHelper instanceof AmazonInAppBillingHelper) {
            // The receipt is serialized before the helper picks the cover or subscription endpoint
            // from its stored purchase type.
            String receipt = GsonHelper.parseAmazonPurchaseResponseToJson(response);
            ((AmazonInAppBillingHelper) inAppBillingHelper).sendPurchaseResponseToServer(receipt);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response == null) {
            Toaster.toastLong(R.string.toast_restore_failed);
        } else {
            // The response is forwarded whatever its request status, so unsuccessful updates are
            // sent to the server as well.
            handleSendAmazonRestoreRequest(response);
        }
    }

    private void handleSendAmazonRestoreRequest(PurchaseUpdatesResponse response) {
        InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        if (inAppBillingHelper instanceof AmazonInAppBillingHelper) {
            ((AmazonInAppBillingHelper) inAppBillingHelper).handleSendAmazonRestoreRequest(response);
        }
    }
}
