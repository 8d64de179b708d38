/*
 * Stand-in for com.amazon.device.iap.model.PurchaseResponse (Amazon In-App Purchasing, not served by any
 * registry); the app sends a Gson dump of it to the server, so it has plain fields.
 */
package com.amazon.device.iap.model;


/**
 * Answer to PurchasingService.purchase; the receipt is null unless the purchase succeeded.
 */
public final class PurchaseResponse {

    private final RequestId requestId;
    private final UserData userData;
    private final Receipt receipt;
    private final RequestStatus requestStatus;

    public PurchaseResponse(RequestId requestId, UserData userData, Receipt receipt, RequestStatus requestStatus) {
        this.requestId = requestId;
        this.userData = userData;
        this.receipt = receipt;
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
        INVALID_SKU,
        ALREADY_PURCHASED,
        NOT_SUPPORTED
    }
}
