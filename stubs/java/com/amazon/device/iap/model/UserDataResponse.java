/*
 * Stand-in for com.amazon.device.iap.model.UserDataResponse (Amazon In-App Purchasing, not served by any
 * registry).
 */
package com.amazon.device.iap.model;


/**
 * Answer to PurchasingService.getUserData.
 */
public final class UserDataResponse {

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final UserData userData;

    public UserDataResponse(RequestId requestId, RequestStatus requestStatus, UserData userData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.userData = userData;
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
