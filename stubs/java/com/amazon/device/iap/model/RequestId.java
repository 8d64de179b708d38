/*
 * Stand-in for com.amazon.device.iap.model.RequestId (Amazon In-App Purchasing, not served by any
 * registry): identifies one PurchasingService request; Gson dumps it as {"encodedId":...}.
 */
package com.amazon.device.iap.model;


import java.util.UUID;

/**
 * The id of one request to PurchasingService.
 */
public final class RequestId {

    private final String encodedId;

    public RequestId() {
        encodedId = UUID.randomUUID().toString();
    }

    @Override
    public String toString() {
        return encodedId;
    }
}
