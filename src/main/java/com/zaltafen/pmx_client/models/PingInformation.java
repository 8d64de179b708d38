/*
 * Builds the JSON body of a ping. The constructor captures the auth token, device id, app version
 * and OS release, and the static factories set the background flag and serialize.
 */
package com.zaltafen.pmx_client.models;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.user.DeviceInformation;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;

public class PingInformation {

    // whether the ping is sent from the background or the foreground
    @SerializedName("from_background")
    private boolean mIsFromBackground;

    @SerializedName("user_token")
    private String mUserToken;

    @SerializedName("device_id")
    private String mDeviceId;

    @SerializedName("release_version")
    private String mReleaseVersion;

    @SerializedName("os_version")
    private String mOSVersion;

    public static String getAsJsonFromBackground(){
        PingInformation pingInformation = new PingInformation();
        pingInformation.mIsFromBackground = true;
        return pingInformation.toJsonString();
    }

    public static String getAsJsonFromForeground(){
        PingInformation pingInformation = new PingInformation();
        pingInformation.mIsFromBackground = false;
        return pingInformation.toJsonString();
    }

    /**
     * Values are read once at construction, so a token that changes later is not reflected in an
     * existing instance.
     */
    public PingInformation(){
        mUserToken = PreferencesHelper.getAuthToken();
        mDeviceId = DeviceInformation.getDeviceId();
        mReleaseVersion = Utils.tryGetAppVersionName();
        mOSVersion = Build.VERSION.RELEASE;
    }

    /**
     * @return the model as json
     */
    public String toJsonString(){
        // Gson writes the private fields under their SerializedName keys and, by default, leaves
        // out any that are null.
        return new Gson().toJson(this);
    }

}
