/*
 * Stand-in for com.amazon.device.iap.model.ProductDataResponse (Amazon In-App Purchasing, not served by any
 * registry).
 */
package com.amazon.device.iap.model;


import java.util.Collections;
import java.util.Map;

/**
 * Answer to PurchasingService.getProductData: the available products by SKU, none here.
 */
public final class ProductDataResponse {

    public Map<String, Product> getProductData() {
        return Collections.emptyMap();
    }
}
