/*
 * A Gson target for the embedded block of a user resource, holding subscription lists split by
 * source plus the user's devices; a list stays null when its key is absent from the JSON.
 */
package com.zaltafen.pmx_client.models.hal.embedded;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.models.user.UserDevice;

import java.util.List;

public class UserEmbedded {
    @SerializedName("google_subscriptions")
    public List<Subscription> mGoogleSubscriptions;

    @SerializedName("amazon_subscriptions")
    public List<Subscription> mAmazonSubscriptions;

    @SerializedName("other_subscriptions")
    public List<Subscription> mOtherSubscriptions;

    @SerializedName("devices")
    public List<UserDevice> mUserDevices;

    /**
     * Setters exist for the three subscription lists only; devices are filled by Gson or by direct
     * field access.
     */
    public void setGoogleSubscriptions(List<Subscription> googleSubscriptions) {
        mGoogleSubscriptions = googleSubscriptions;
    }

    public void setAmazonSubscriptions(List<Subscription> amazonSubscriptions) {
        mAmazonSubscriptions = amazonSubscriptions;
    }

    public void setOtherSubscriptions(List<Subscription> otherSubscriptions) {
        mOtherSubscriptions = otherSubscriptions;
    }
}
