/*
 * Stand-in for com.amazon.device.iap.model.Receipt (Amazon In-App Purchasing, not served by any
 * registry).
 */
package com.amazon.device.iap.model;


import java.util.Date;

/**
 * The store's record of one purchase.
 */
public final class Receipt {

    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final Date purchaseDate;
    private final Date cancelDate;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate, Date cancelDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
        this.cancelDate = cancelDate;
    }
}
