package com.zaltafen.pmx_client.models.inappbilling;

import com.google.gson.annotations.SerializedName;

/**
 * One Google Play purchase as the billing service reports it (its INAPP_PURCHASE_DATA JSON), sent
 * back to the server in a restore request. The keys are Google's.
 */
public class GoogleReceipt {

    /**
     * Public so Gson can fill it by the keys shown.
     */
    @SerializedName("orderId")
    public String mOrderId;

    @SerializedName("packageName")
    public String mPackageName;

    @SerializedName("productId")
    public String mProductId;

    /**
     * Primitive fields stay 0 or false when their key is absent, not null.
     */
    @SerializedName("purchaseTime")
    public long mPurchaseTime;

    @SerializedName("purchaseState")
    public int mPurchaseState;

    @SerializedName("developerPayload")
    public String mDeveloperPayload;

    @SerializedName("purchaseToken")
    public String mPurchaseToken;

    @SerializedName("autoRenewing")
    public boolean mAutoRenewing;
}
