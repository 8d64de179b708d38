/*
 * An event that holds a PurchaseType and a receipt JSON string. Both are public and mutable, and
 * the string is stored without parsing.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.enums.PurchaseType;

public class PurchaseSuccessEvent {

    public PurchaseType mType;
    public String mReceiptJson;

    public PurchaseSuccessEvent(PurchaseType type, String receiptJson) {
        mType = type;
        mReceiptJson = receiptJson;
    }
}
