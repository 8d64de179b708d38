package com.zaltafen.pmx_client.enums;

/**
 * Kind of a page widget; Widget.getType() maps the JSON "type" string to it.
 */
public enum WidgetType {
    IMAGE,
    IMAGE_CLIPPING,
    AUDIO,
    VIDEO,
    EMAIL,
    MAPS,
    GALLERY,
    TEXT,
    HTML,
    CLASSIC,
    PAGE,
    URL_INTERN,
    URL_EXTERN,
    YOUTUBE,
    FACEBOOK,
    TWITTER,
    DEEP_LINK,
    /**
     * UNKNOWN stands for a "type" string that matches no other constant.
     */
    UNKNOWN
}
