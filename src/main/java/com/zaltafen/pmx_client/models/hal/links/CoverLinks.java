/*
 * Gson fills five private link objects from a cover's HAL links. Callers reach each URL only
 * through a getter that first checks that its link exists. The getters share no state and may be
 * called in any order.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Gson target for a cover's HAL "_links" block. Each getter throws LinkNotInJsonException when its
 * link key was missing.
 */
public class CoverLinks {
    @SerializedName("cover")
    private JsonHalLink mCoverLink;

    /**
     * Mapped from "cover_uncut", apart from the "cover" link above; each of the two has its own
     * getter and its own exception key.
     */
    @SerializedName("cover_uncut")
    private JsonHalLink mCoverUncutLink;

    @SerializedName("self")
    private JsonHalLink mSelfLink;

    @SerializedName("edition_request")
    private JsonHalLink mEditionRequestLink;

    @SerializedName("pdf")
    private JsonHalLink mPdfLink;

    public String getCoverUrl() throws LinkNotInJsonException {
        // A null link means Gson found no such key, and the check has to come before getUrl(),
        // which would otherwise be called on null.
        if (mCoverLink == null) {
            throw new LinkNotInJsonException("cover");
        }

        return mCoverLink.getUrl();
    }

    public String getCoverUncutUrl() throws LinkNotInJsonException {
        if (mCoverUncutLink == null) {
            throw new LinkNotInJsonException("cover_uncut");
        }

        return mCoverUncutLink.getUrl();
    }

    public String getSelfUrl() throws LinkNotInJsonException {
        if (mSelfLink == null) {
            throw new LinkNotInJsonException("self");
        }

        return mSelfLink.getUrl();
    }

    public String getEditionRequestUrl() throws LinkNotInJsonException {
        if (mEditionRequestLink == null) {
            throw new LinkNotInJsonException("edition_request");
        }

        return mEditionRequestLink.getUrl();
    }

    public String getPdfUrl() throws LinkNotInJsonException {
        if (mPdfLink == null) {
            throw new LinkNotInJsonException("pdf");
        }

        return mPdfLink.getUrl();
    }
}
