/*
 * Stand-in for com.amazon.device.iap.model.Product (Amazon In-App Purchasing, not served by any
 * registry). The store here offers no products, so there is none of it; it declares what the app
 * reads of one.
 */
package com.amazon.device.iap.model;


/**
 * An in-app product offered by the store, with its localized price text.
 */
public interface Product {

    String getSku();

    ProductType getProductType();

    String getPrice();
}
