/*
 * Stand-in for com.amazon.device.iap.model.Product (Amazon In-App Purchasing, not served by any
 * registry).
 */
package com.amazon.device.iap.model;


/**
 * An in-app product offered by the store, with its localized price text.
 */
public final class Product {

    private final String sku;
    private final ProductType productType;
    private final String price;

    public Product(String sku, ProductType productType, String price) {
        this.sku = sku;
        this.productType = productType;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getPrice() {
        return price;
    }
}
