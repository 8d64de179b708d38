package com.zaltafen.pmx_client.utils.inappbilling;

/**
 * Bus event posted when a purchase failed.
 */
public class PurchaseFailedEvent {
}
