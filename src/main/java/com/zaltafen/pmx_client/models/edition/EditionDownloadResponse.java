/*
 * Gson model of an edition download response: HAL links plus optional metadata. The getters turn
 * missing parts into LinkNotInJsonException or an empty metadata object, so callers never receive
 * null.
 */
package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.links.EditionDownloadLinks;

public class EditionDownloadResponse {
    @SerializedName("_links")
    private EditionDownloadLinks mLinks;
    @SerializedName("metadata")
    private EditionMetaData mMetaData;

    public String getEditionJsonUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("edition_json_url");
        }
        return mLinks.getEditionJsonUrl();
    }

    public EditionMetaData getMetaData() {
        // A response without a metadata block yields an object whose isEmpty returns true.
        if (mMetaData == null) {
            return EditionMetaData.createEmptyMetaData();
        }
        return mMetaData;
    }
}
