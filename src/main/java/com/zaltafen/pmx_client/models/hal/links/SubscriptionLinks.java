/*
 * Exposes the two link URLs through getters that check for a link Gson left null and throw
 * LinkNotInJsonException, so callers get a checked failure rather than a NullPointerException.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Gson target for a subscription's HAL "_links" block: the subscription itself and where to cancel
 * it.
 */
public class SubscriptionLinks {
    @SerializedName("self")
    private JsonHalLink mSelfLink;

    @SerializedName("cancellation")
    private JsonHalLink mCancellationLink;

    public String getSelfUrl() throws LinkNotInJsonException {
        if (mSelfLink == null) {
            // The exception carries the JSON key of the missing link.
            throw new LinkNotInJsonException("self");
        }

        return mSelfLink.getUrl();
    }

    public String getCancellationUrl() throws LinkNotInJsonException {
        if (mCancellationLink == null) {
            throw new LinkNotInJsonException("cancellation");
        }

        return mCancellationLink.getUrl();
    }
}
