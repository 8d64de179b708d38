/*
 * Stand-in for com.amazon.device.iap.model.PurchaseUpdatesResponse (Amazon In-App Purchasing, not served by any
 * registry); the app sends a Gson dump of it to the server, so it has plain fields.
 */
package com.amazon.device.iap.model;


import java.util.List;

/**
 * Answer to PurchasingService.getPurchaseUpdates: the user's receipts.
 */
public final class PurchaseUpdatesResponse {

    private final RequestId requestId;
    private final UserData userData;
    private final List<Receipt> receipts;
    private final RequestStatus requestStatus;
    private final boolean hasMore;

    public PurchaseUpdatesResponse(RequestId requestId, UserData userData, List<Receipt> receipts,
                                   RequestStatus requestStatus, boolean hasMore) {
        this.requestId = requestId;
        this.userData = userData;
        this.receipts = receipts;
        this.requestStatus = requestStatus;
        this.hasMore = hasMore;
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
