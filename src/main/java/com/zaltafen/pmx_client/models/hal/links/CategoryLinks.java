/*
 * Gson fills three private link objects for a category: covers, next covers and image. Each getter
 * checks its own link before asking it for the URL, so a missing link becomes a checked exception
 * instead of a NullPointerException.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Gson target for a category's HAL "_links" block. Each getter throws LinkNotInJsonException when
 * its link key was missing.
 */
public class CategoryLinks {
    @SerializedName("covers")
    private JsonHalLink mCoversLink;

    @SerializedName("next_covers")
    private JsonHalLink mNextCoversLink;

    @SerializedName("image")
    private JsonHalLink mImageLink;

    public String getCoversUrl() throws LinkNotInJsonException {
        // The exception carries the JSON key, here "covers", not the field name, so messages point
        // at the response.
        if (mCoversLink == null) {
            throw new LinkNotInJsonException("covers");
        }

        return mCoversLink.getUrl();
    }

    public String getNextCoversUrl() throws LinkNotInJsonException {
        if (mNextCoversLink == null) {
            throw new LinkNotInJsonException("next_covers");
        }

        return mNextCoversLink.getUrl();
    }

    public String getImageUrl() throws LinkNotInJsonException {
        if (mImageLink == null) {
            throw new LinkNotInJsonException("image");
        }

        return mImageLink.getUrl();
    }
}
