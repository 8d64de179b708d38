/*
 * Stand-in for com.amazon.device.iap.model.UserDataResponse (Amazon In-App Purchasing, not served by any
 * registry).
 */
package com.amazon.device.iap.model;


/**
 * Answer to PurchasingService.getUserData; the app reads nothing of it.
 */
public final class UserDataResponse {
}
