package com.zaltafen.pmx_client.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson target for the sections response: {"sections": [...]}.
 */
public class SectionsContainer {

    @SerializedName("sections")
    private List<Section> mSections;

    /**
     * A response without "sections" gives an empty list.
     */
    public List<Section> getSections() {
        if (mSections == null) {
            // A new list on each call; items added to it are not kept here.
            return new ArrayList<Section>();
        }
        return mSections;
    }
}
