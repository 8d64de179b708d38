package com.zaltafen.pmx_client.models.inappbilling.sms;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.links.JsonHalLink;

/**
 * Server answer to an SMS purchase and to each poll of it: the short number and TAN to send by
 * SMS, the purchase's own link to poll, and its status ("pending", "success" or "failed") with a
 * message.
 */
public class SMSPurchaseResponse {

    /**
     * Any other status, including "pending" or none at all, is neither success nor failure.
     */
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_FAILED = "failed";

    @SerializedName("short_number")
    public String mShortNumber;

    @SerializedName("tan")
    public String mTan;

    @SerializedName("status")
    private String mStatus;

    @SerializedName("message")
    private String mMessage;

    @SerializedName("_links")
    private Links mLinks;

    /**
     * Both the "_links" block and its "self" entry may be absent; either throws with the "self"
     * key.
     */
    public String getSelfUrl() throws LinkNotInJsonException {
        if (mLinks == null || mLinks.mSelfLink == null) {
            throw new LinkNotInJsonException("self");
        }
        return mLinks.mSelfLink.getUrl();
    }

    /**
     * Calling equals on the constant keeps a missing status from throwing; it yields false.
     */
    public boolean isSuccess() {
        return STATUS_SUCCESS.equals(mStatus);
    }

    public boolean isFailed() {
        return STATUS_FAILED.equals(mStatus);
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * The HAL "_links" block of the purchase.
     */
    private static class Links {
        @SerializedName("self")
        private JsonHalLink mSelfLink;
    }
}
