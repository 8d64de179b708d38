package com.zaltafen.pmx_client.enums.promotion;

/**
 * The screen a goto_view promotion opens; PromotionElement maps the JSON "target" to it.
 */
public enum PromotionGoToViewTarget {
    SUBSCRIPTIONS,
    SHARING,
    VOUCHERS,
    LOGIN,
    RATING,
    /**
     * NOT_AVAILABLE stands for a "target" value matching no other constant.
     */
    NOT_AVAILABLE
}
