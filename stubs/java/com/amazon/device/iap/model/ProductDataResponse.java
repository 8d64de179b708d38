/*
 * Stand-in for com.amazon.device.iap.model.ProductDataResponse (Amazon In-App Purchasing, not served by any
 * registry).
 */
package com.amazon.device.iap.model;


import java.util.Map;
import java.util.Set;

/**
 * Answer to PurchasingService.getProductData: the available products by SKU and the SKUs that
 * are not available.
 */
public final class ProductDataResponse {

    private final RequestId requestId;
    private final Set<String> unavailableSkus;
    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestId requestId, Set<String> unavailableSkus, RequestStatus requestStatus,
                               Map<String, Product> productData) {
        this.requestId = requestId;
        this.unavailableSkus = unavailableSkus;
        this.requestStatus = requestStatus;
        this.productData = productData;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }

    /**
     * Outcome of the request.
     */
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }
}
