package com.zaltafen.pmx_client.enums;

/**
 * What an in-app purchase buys: a single cover (edition) or a subscription.
 */
public enum PurchaseType {
    /**
     * COVER buys one edition; SUBSCRIPTION is the other kind of purchase.
     */
    COVER,
    SUBSCRIPTION
}
