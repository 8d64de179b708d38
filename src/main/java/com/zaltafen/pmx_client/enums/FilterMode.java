package com.zaltafen.pmx_client.enums;

/**
 * What the kiosk's middle part shows; stored by name in the preferences and bundles.
 */
public enum FilterMode {
    /**
     * Values are stored by name, so renaming a constant breaks stored ones.
     */
    ALL_EDITIONS,
    DOWNLOADED,
    CATEGORY_SELECTION,
    BOOKMARKS,
    TOPICS,
    ARTICLES,
    SEARCH_RESULTS
}
