package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Contains info to show on cover
 */
public class CoverInfoEvent {
    /**
     * Description text to show on the cover.
     */
    public String mDescription;

    public CoverInfoEvent(String description) {
        mDescription = description;
    }
}
