package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

/**
 * Gson target for the HAL "_links" block of an edition request answer, holding the link to the
 * edition JSON.
 */
public class EditionDownloadLinks {
    @SerializedName("edition_json_url")
    private JsonHalLink mEditionJsonLink;

    public String getEditionJsonUrl() throws LinkNotInJsonException {
        // Without this link the edition cannot be fetched, so its absence throws instead of
        // returning null.
        if (mEditionJsonLink == null) {
            throw new LinkNotInJsonException("edition_json_url");
        }

        return mEditionJsonLink.getUrl();
    }
}
