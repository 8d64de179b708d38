/*
 * Stand-in for com.amazon.device.iap.model.PurchaseResponse (Amazon In-App Purchasing, not served by any
 * registry).
 */
package com.amazon.device.iap.model;


/**
 * Answer to PurchasingService.purchase.
 */
public final class PurchaseResponse {

    private final RequestStatus requestStatus;

    public PurchaseResponse(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /**
     * Outcome of the purchase.
     */
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU
    }
}
