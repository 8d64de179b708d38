/*
 * Stand-in for com.amazon.device.iap.PurchasingListener (Amazon In-App Purchasing, not served by
 * any registry).
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Receives the answers to PurchasingService requests.
 */
public interface PurchasingListener {
    void onUserDataResponse(UserDataResponse response);

    void onProductDataResponse(ProductDataResponse response);

    void onPurchaseResponse(PurchaseResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
