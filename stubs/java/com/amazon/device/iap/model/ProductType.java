/*
 * Stand-in for com.amazon.device.iap.model.ProductType (Amazon In-App Purchasing, not served by any
 * registry).
 */
package com.amazon.device.iap.model;


/**
 * The kind of an in-app product.
 */
public enum ProductType {
    ENTITLED,
    SUBSCRIPTION
}
