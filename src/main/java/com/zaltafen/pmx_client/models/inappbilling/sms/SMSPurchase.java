/*
 * Payload naming the edition to buy, serialized by Gson as an "edition_id" number.
 */
package com.zaltafen.pmx_client.models.inappbilling.sms;

import com.google.gson.annotations.SerializedName;

public class SMSPurchase {

    @SerializedName("edition_id")
    public long mEditionId;

    public SMSPurchase(long editionId) {
        mEditionId = editionId;
    }
}
