package com.zaltafen.pmx_client.enums.promotion;

/**
 * Kind of a promotion element; PromotionElement maps the JSON "promotion_type" to it.
 */
public enum PromotionType {
    BANNER,
    EDITION,
    CATEGORY,
    /**
     * NOT_AVAILABLE stands for a "promotion_type" matching no other constant.
     */
    NOT_AVAILABLE
}
