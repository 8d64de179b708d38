/*
 * Stand-in for com.amazon.device.iap.model.PurchaseUpdatesResponse (Amazon In-App Purchasing, not served by any
 * registry); the app sends a Gson dump of it to the server, which reads its receipts.
 */
package com.amazon.device.iap.model;


import java.util.ArrayList;
import java.util.List;

/**
 * Answer to PurchasingService.getPurchaseUpdates: the user's receipts, none here.
 */
public final class PurchaseUpdatesResponse {

    private final List<Object> receipts = new ArrayList<>();
}
