/*
 * Pairs a product id with its price text, both set once by the constructor.
 */
package com.zaltafen.pmx_client.models.user;

public class SubscriptionInfo {

    public String mProductId;
    public String mPriceText;

    public SubscriptionInfo(String productId, String priceText) {
        mProductId = productId;
        mPriceText = priceText;
    }
}
