package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson target for the places response: {"places": [...]}. The list is null when the key is
 * missing.
 */
public class PlacesContainer {

    /**
     * Callers must handle a null list as well as an empty one.
     */
    @SerializedName("places")
    public List<Place> mPlaces;
}
