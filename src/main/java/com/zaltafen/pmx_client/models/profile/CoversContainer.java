/*
 * Wraps one page of a paged covers response. getCovers prepares every cover's URLs from its links
 * before returning the embedded list, and the self and next links let callers request further
 * pages.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.embedded.CoversContainerEmbedded;
import com.zaltafen.pmx_client.models.hal.links.CoversContainerLinks;

import java.util.ArrayList;
import java.util.List;

public class CoversContainer {

    @SerializedName("_embedded")
    private CoversContainerEmbedded mEmbedded;

    @SerializedName("_links")
    private CoversContainerLinks mLinks;

    @SerializedName("current_page")
    public int mCurrentPageNumber;

    @SerializedName("total_pages")
    public int mTotalPages;

    /**
     * Returns the embedded list itself, not a copy, and runs initUrlsFromJsonHalLinks again on
     * every call.
     */
    public List<Cover> getCovers() {
        if(mEmbedded == null) {
            return new ArrayList<Cover>();
        }
        initUrlsFromJsonHalLinksOfCovers();
        return mEmbedded.mCovers;
    }

    private void initUrlsFromJsonHalLinksOfCovers() {
        for (Cover cover : mEmbedded.mCovers) {
            cover.initUrlsFromJsonHalLinks();
        }
    }

    public String getSelfUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("self");
        }
        return mLinks.getSelfUrl();
    }

    public String getNextUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("next");
        }
        return mLinks.getNextUrl();
    }
}
