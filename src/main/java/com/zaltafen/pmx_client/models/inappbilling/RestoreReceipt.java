/*
 * Request body wrapping Google receipts under the JSON key "receipt" for Gson to serialize; the
 * list is stored as given.
 */
package com.zaltafen.pmx_client.models.inappbilling;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RestoreReceipt {
    @SerializedName("receipt")
    private List<GoogleReceipt> mGoogleReceipts;

    public RestoreReceipt(List<GoogleReceipt> receipts) {
        mGoogleReceipts = receipts;
    }
}
