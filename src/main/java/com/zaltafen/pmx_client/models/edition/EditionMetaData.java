/*
 * Holds the text-mode flag from a download response; isEmpty, set only by the factory, marks that
 * the server sent no metadata, so the false flag means nothing.
 */
package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;

public class EditionMetaData {
    @SerializedName("text_mode_enabled")
    public boolean mIsTextModeEnabled;

    private boolean mIsEmpty;

    public static EditionMetaData createEmptyMetaData() {
        EditionMetaData metaData = new EditionMetaData();
        metaData.mIsEmpty = true;

        return metaData;
    }

    public boolean isEmpty() {
        return mIsEmpty;
    }
}
