package com.zaltafen.pmx_client.models.hal.embedded;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;

import java.util.List;

/**
 * Gson target for the HAL "_embedded" block of the promotions response.
 */
public class PromotionEmbedded {
    /**
     * Null when the block has no "promotion_elements" key; callers must check.
     */
    @SerializedName("promotion_elements")
    public List<PromotionElement> mPromotionElements;
}
