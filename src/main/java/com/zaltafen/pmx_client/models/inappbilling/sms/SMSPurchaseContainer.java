/*
 * Wraps an SMSPurchase for one edition id under its fixed JSON key and turns the whole object into
 * the request JSON string with Gson.
 */
package com.zaltafen.pmx_client.models.inappbilling.sms;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class SMSPurchaseContainer {

    @SerializedName("vodafone_purchase")
    public SMSPurchase mSMSPurchase;

    public SMSPurchaseContainer(long editionId) {
        mSMSPurchase = new SMSPurchase(editionId);
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
