/*
 * Collects device and app details when it is constructed, reading them from the application
 * singleton, Build and Settings.Secure. It sends them as JSON wrapped in a "device" object. Gson
 * leaves out the static LOG_TAG, so only the seven annotated fields are written.
 */
package com.zaltafen.pmx_client.models.user;

import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.utils.Utils;

public class DeviceInformation {
    private final static String LOG_TAG = DeviceInformation.class.getSimpleName();

    @SerializedName("uuid")
    public String mDeviceId;

    @SerializedName("platform")
    public String mDevicePlatform;

    @SerializedName("app_identifier")
    public String mAppPackageName;

    @SerializedName("app_version")
    public String mAppVersion;

    @SerializedName("device_manufacturer")
    public String mDeviceManufacturer;

    @SerializedName("os_version")
    public String mOSVersion;

    @SerializedName("device_locale")
    public String mDeviceLocale;

    public DeviceInformation() {
        // The constructor needs PMXApplication.getInstance() to be available, because four of the
        // seven values are read through it.
        mDeviceId = getDeviceId();
        mDevicePlatform = "android";
        mAppPackageName = PMXApplication.getInstance().getPackageName();
        mAppVersion = Utils.tryGetAppVersionName();
        mDeviceManufacturer = Build.MANUFACTURER;
        mOSVersion = Build.VERSION.RELEASE;
        // Locale.toString gives a form such as "en_US" (language, underscore, country).
        mDeviceLocale = PMXApplication.getInstance().getResources().getConfiguration().locale.toString();
    }

    public static String getDeviceId() {
        // Reads the platform's ANDROID_ID value. It is static, so it can be used without building
        // a whole DeviceInformation.
        return Settings.Secure.getString(PMXApplication.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String toJsonString() {
        // For example, the output looks like {"device":{"uuid":"…","platform":"android",…}}.
        return "{ \"device\":" + new Gson().toJson(this) + "}";
    }
}
