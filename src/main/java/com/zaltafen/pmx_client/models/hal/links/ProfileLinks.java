/*
 * Gson fills ten private link objects from the profile's HAL links, among them covers, articles,
 * sections, vouchers, search, promotion and places. Callers ask for a URL through its getter,
 * which checks the link first. The getters read independent fields, so none depends on another
 * having been called.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Gson target for the profile's HAL "_links" block. Each getter throws LinkNotInJsonException when
 * its link key was missing.
 */
public class ProfileLinks {
    @SerializedName("icon")
    private JsonHalLink mIconLink;

    @SerializedName("covers")
    private JsonHalLink mCoversLink;

    @SerializedName("articles")
    private JsonHalLink mArticlesLink;

    @SerializedName("sections")
    private JsonHalLink mSectionsLink;

    @SerializedName("vouchers")
    private JsonHalLink mVouchersLink;

    /**
     * Read from the "push_tokens" key whatever the field name says; getGCMRegisterIdUrl reports
     * that key when the link is missing.
     */
    @SerializedName("push_tokens")
    private JsonHalLink mGCMRegisterIdLink;

    @SerializedName("search")
    private JsonHalLink mSearchLink;

    @SerializedName("promotion")
    private JsonHalLink mPromotionLink;

    @SerializedName("places")
    private JsonHalLink mPlacesLink;

    /**
     * A link of its own under "places_check", filled apart from "places"; either can be present
     * without the other.
     */
    @SerializedName("places_check")
    private JsonHalLink mPlacesCheckLink;

    /**
     * Like every getter here, a missing link throws rather than returning null, so a caller that
     * can do without the link still has to catch LinkNotInJsonException.
     */
    public String getIconUrl() throws LinkNotInJsonException {
        if (mIconLink == null) {
            throw new LinkNotInJsonException("icon");
        }

        return mIconLink.getUrl();
    }

    public String getCoversUrl() throws LinkNotInJsonException {
        if (mCoversLink == null) {
            throw new LinkNotInJsonException("covers");
        }

        return mCoversLink.getUrl();
    }

    public String getArticlesUrl() throws LinkNotInJsonException {
        if (mArticlesLink == null) {
            throw new LinkNotInJsonException("articles");
        }

        return mArticlesLink.getUrl();
    }

    public String getSectionsUrl() throws LinkNotInJsonException {
        if (mSectionsLink == null) {
            throw new LinkNotInJsonException("sections");
        }

        return mSectionsLink.getUrl();
    }

    public String getVouchersUrl() throws LinkNotInJsonException {
        if (mVouchersLink == null) {
            throw new LinkNotInJsonException("vouchers");
        }

        return mVouchersLink.getUrl();
    }

    public String getGCMRegisterIdUrl() throws LinkNotInJsonException {
        if (mGCMRegisterIdLink == null) {
            throw new LinkNotInJsonException("push_tokens");
        }

        return mGCMRegisterIdLink.getUrl();
    }

    public String getSearchUrl() throws LinkNotInJsonException {
        if (mSearchLink == null) {
            throw new LinkNotInJsonException("search");
        }

        return mSearchLink.getUrl();
    }

    public String getPromotionUrl() throws LinkNotInJsonException {
        if (mPromotionLink == null) {
            throw new LinkNotInJsonException("promotion");
        }

        return mPromotionLink.getUrl();
    }

    public String getPlacesUrl() throws LinkNotInJsonException {
        if (mPlacesLink == null) {
            throw new LinkNotInJsonException("places");
        }

        return mPlacesLink.getUrl();
    }

    public String getPlacesCheckUrl() throws LinkNotInJsonException {
        if (mPlacesCheckLink == null) {
            throw new LinkNotInJsonException("places_check");
        }

        return mPlacesCheckLink.getUrl();
    }
}
