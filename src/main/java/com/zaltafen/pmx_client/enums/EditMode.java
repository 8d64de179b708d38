package com.zaltafen.pmx_client.enums;

/**
 * Which edit mode the covers grid is in: none, deleting downloads or sharing PDFs.
 */
public enum EditMode {
    /**
     * A single value is held, so only one mode applies at once.
     */
    NONE,
    DELETION,
    PDF_SHARING
}
