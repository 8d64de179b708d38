package com.zaltafen.pmx_client.models.hal.embedded;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.profile.Cover;

import java.util.List;

/**
 * Gson target for the HAL "_embedded" block of a covers page.
 */
public class CoversContainerEmbedded {
    /**
     * Null when the JSON has no "covers" key.
     */
    @SerializedName("covers")
    public List<Cover> mCovers;
}
