package com.zaltafen.pmx_client.enums;

/**
 * The tabs of the reader's navigation toolbar; stored by name in the instance state.
 */
public enum ToolbarAdapterType {
    /**
     * Values are stored by name, so renaming a constant breaks stored ones.
     */
    PAGE,
    BOOKMARK,
    SEARCH,
    IMAGE,
    SHARING
}
