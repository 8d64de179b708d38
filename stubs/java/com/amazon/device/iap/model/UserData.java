/*
 * Stand-in for com.amazon.device.iap.model.UserData (Amazon In-App Purchasing, not served by any
 * registry).
 */
package com.amazon.device.iap.model;


/**
 * The store user and marketplace a response belongs to.
 */
public final class UserData {

    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }
}
