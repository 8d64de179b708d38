package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Gson target for the HAL "_links" block of a covers page: the page itself and the next page.
 */
public class CoversContainerLinks {
    @SerializedName("self")
    private JsonHalLink mSelfLink;

    /**
     * Absent on the last page of HAL paging; getNextUrl then throws LinkNotInJsonException.
     */
    @SerializedName("next")
    private JsonHalLink mNextLink;

    public String getSelfUrl() throws LinkNotInJsonException {
        if (mSelfLink == null) {
            throw new LinkNotInJsonException("self");
        }

        return mSelfLink.getUrl();
    }

    public String getNextUrl() throws LinkNotInJsonException {
        if (mNextLink == null) {
            throw new LinkNotInJsonException("next");
        }

        return mNextLink.getUrl();
    }
}
