package com.zaltafen.pmx_client.models.user;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Request body for redeeming a voucher code: {"voucher":{"code":"..."}}.
 */
public class VoucherCode {

    /**
     * Serialized as "code" inside the wrapper built by toJsonString.
     */
    @SerializedName("code")
    public String mCode;

    /**
     * Wraps the serialized code under a "voucher" key; a null code gives {"voucher":{}}.
     */
    public String toJsonString() {
        return "{\"voucher\":" + new Gson().toJson(this) + "}";
    }
}
