package com.zaltafen.pmx_client.enums.promotion;

/**
 * How a banner or topic image is scaled; Utils.getDisplayMode maps "fit" and "crop" to it.
 */
public enum DisplayMode {
    FIT,
    CROP,
    /**
     * NOT_AVAILABLE stands for any value other than "fit" and "crop".
     */
    NOT_AVAILABLE
}
