/*
 * Holds the lists Gson reads from the profile's embedded block. Callers read the four public lists
 * directly and must null-check them, while promoted covers are reached only through a getter that
 * turns their absence into a checked exception.
 */
package com.zaltafen.pmx_client.models.hal.embedded;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.ExternalLink;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;

import java.util.List;

/**
 * Gson target for the HAL "_embedded" block of the profile. Any list stays null when its key is
 * missing from the JSON.
 */
public class ProfileEmbedded {
    @SerializedName("categories")
    public List<Category> mCategories;

    @SerializedName("subscription_types")
    public List<SubscriptionType> mSubscriptionTypes;

    @SerializedName("special_interests")
    public List<SpecialInterest> mSpecialInterests;

    @SerializedName("external_links")
    public List<ExternalLink> mExternalLinks;

    @SerializedName("promoted_covers")
    private List<Cover> mPromotedCovers;

    /**
     * Throws DataNotInJsonException naming the JSON key, so a missing list shows up as an error
     * rather than as a null.
     */
    public List<Cover> getPromotedCovers() throws DataNotInJsonException {
        if (mPromotedCovers == null) {
            throw new DataNotInJsonException("promoted_covers");
        }
        return mPromotedCovers;
    }
}
