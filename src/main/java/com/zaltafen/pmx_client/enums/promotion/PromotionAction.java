package com.zaltafen.pmx_client.enums.promotion;

/**
 * What a tap on a promotion element does; PromotionElement maps the JSON "action" to it.
 */
public enum PromotionAction {
    GOTO_EDITION,
    GOTO_CATEGORY,
    GOTO_APPSTORE,
    GOTO_WEBSITE,
    GOTO_VIEW,
    /**
     * NOT_AVAILABLE stands for an "action" value matching no other constant.
     */
    NOT_AVAILABLE
}
