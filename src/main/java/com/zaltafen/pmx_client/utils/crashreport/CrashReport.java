/*
 * Gathers a snapshot of the app and device for a crash. The Context constructor fills in the
 * timestamp, branding environment, app name, version and package, language, OS release, heap
 * usage, external storage free space and the analytics event log. The stack trace is set
 * afterwards through setStacktrace. Each field carries a Gson @SerializedName, so JSON written
 * from it uses the key constants below. getExceptionInfosAsList gives the values as name-value
 * pairs, and getExceptionUrl builds the upload endpoint from the branded base URL.
 */
package com.zaltafen.pmx_client.utils.crashreport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrashReport {
    private static final int BYTE = 1024;
    /**
     * 1024 * 1024 * 1024 = 1073741824 bytes, which still fits in an int.
     */
    private static final int GIGABYTE = (BYTE * (BYTE * BYTE));
    private static final String FORMAT = "dd.MM.yy - HH:mm";
    public static final String URL_CRASHES_PATH = "crashes";
    public static final String URL_FUNNY_PATH = "a74eb35bd6d1bec0274100022e4226ba409c41f033ad39";

    public static final String TIMESTAMP = "timestamp";
    public static final String ENVIRONMENT = "environment";
    public static final String ENVIRONMENT_VERSION = "environment_version";
    public static final String APP_NAME = "app_name";
    public static final String APP_LANGUAGE = "app_language";
    public static final String APP_VERSION = "app_version";
    public static final String APP_IDENTIFIER = "app_identifier";
    public static final String APP_MEMORY_USAGE = "app_memory_usage";
    public static final String DEVICE_MODEL = "device_model";
    public static final String DEVICE_MANUFACTURER = "device_manufacturer";
    public static final String DEVICE_FREE_SPACE = "device_free_space";
    public static final String STACKTRACE = "stacktrace";
    public static final String EVENTLOGSTACK = "event_log_stack";

    /**
     * Every field starts as "unknown", so a value the constructor cannot fill keeps that text,
     * such as the version when the package info lookup fails.
     */
    @SerializedName(TIMESTAMP)
    public String mTimestamp = "unknown";

    @SerializedName(ENVIRONMENT)
    public String mEnvironment = "unknown";

    @SerializedName(ENVIRONMENT_VERSION)
    public String mEnvironmentVersion = "unknown";

    @SerializedName(APP_NAME)
    public String mAppName = "unknown";

    @SerializedName(APP_LANGUAGE)
    public String mAppLanguage = "unknown";

    @SerializedName(APP_VERSION)
    public String mAppVersion = "unknown";

    @SerializedName(APP_IDENTIFIER)
    public String mAppPackage = "unknown";

    @SerializedName(APP_MEMORY_USAGE)
    public String mAppMemoryUsage = "unknown";

    @SerializedName(DEVICE_MODEL)
    public String mDeviceModel = "unknown";

    @SerializedName(DEVICE_MANUFACTURER)
    public String mDeviceManufacturer = "unknown";

    @SerializedName(DEVICE_FREE_SPACE)
    public String mDeviceFreeSpace = "unknown";

    @SerializedName(STACKTRACE)
    public String mStacktrace = "unknown";

    @SerializedName(EVENTLOGSTACK)
    public String mEventLogStack = "unknown";

    /**
     * Leaves every field at "unknown".
     */
    public CrashReport() {
    }

    public CrashReport(Context context) {
        // Epoch milliseconds as a decimal string.
        mTimestamp = String.valueOf(System.currentTimeMillis());
        mEnvironment = Branding.getString("environment");

        mAppName = context.getResources().getString(R.string.app_name);

        PackageInfo info = getPackageInfo(context);
        if (info != null) {
            mAppVersion = info.versionName;
            mAppPackage = info.packageName;
        }

        mAppLanguage = Locale.getDefault().getLanguage();
        mEnvironmentVersion = Build.VERSION.RELEASE;
        mAppMemoryUsage = getMemoryUsageAsString();
        mDeviceModel = Build.MODEL;
        mDeviceManufacturer = Build.MANUFACTURER;
        mDeviceFreeSpace = getAvailableSDCardFreeSpace();
        mEventLogStack = AnalyticsHelper.getEventLogAsString();
    }

    public void setStacktrace(String stacktrace) {
        mStacktrace = stacktrace;
    }

    /**
     * Returns null when the package manager does not find the app's own package, and the caller
     * then keeps the defaults.
     */
    private PackageInfo getPackageInfo(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    private String getMemoryUsageAsString() {
        float freeMemory = freeMem();
        float totalMemory = totalMem();
        // Float division keeps the fraction until the cast truncates it, so 2048K free of 8192K
        // total gives 25.
        int percentage = (int) (freeMemory / totalMemory * 100);

        return generateMemoryUsageString(percentage);
    }

    /**
     * Reads the runtime again, so the free and total figures in the text can differ slightly from
     * the ones the percentage came from. Example output: "25% - free 2048K/8192K".
     */
    private String generateMemoryUsageString(int percentage) {
        StringBuilder builder = new StringBuilder(BYTE);
        builder.append(percentage);
        builder.append("% - free ");
        builder.append(freeMem());
        builder.append("K/");
        builder.append(totalMem());
        builder.append("K");

        return builder.toString();
    }

    private long freeMem() {
        // Free space inside the currently allocated Java heap, in KiB, not free device RAM.
        return Runtime.getRuntime().freeMemory() / BYTE;
    }

    private long totalMem() {
        return Runtime.getRuntime().totalMemory() / BYTE;
    }

    private String getAvailableSDCardFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

        // Casting to double before multiplying keeps block count times block size from overflowing
        // int on large volumes. For example, 262144 blocks of 4096 bytes give 1073741824 bytes,
        // which is 1.0 GB.
        double sdAvailSize = stat.getAvailableBlocks() * (double) stat.getBlockSize();
        double freeSpace = sdAvailSize / GIGABYTE;

        return generateFreeSpaceString(freeSpace);
    }

    private String generateFreeSpaceString(double freeSpace) {
        StringBuilder builder = new StringBuilder();
        // Appends the raw double without rounding, such as "1.0 GB" or "3.72198486328125 GB".
        builder.append(freeSpace);
        builder.append(" GB");

        return builder.toString();
    }

    /**
     * The pairs follow the order shown, and mEnvironment and mAppLanguage are not included.
     */
    public List<NameValuePair> getExceptionInfosAsList() {
        List<NameValuePair> infos = new ArrayList<>();

        infos.add(new BasicNameValuePair(TIMESTAMP, mTimestamp));
        infos.add(new BasicNameValuePair(APP_NAME, mAppName));
        infos.add(new BasicNameValuePair(APP_IDENTIFIER, mAppPackage));
        infos.add(new BasicNameValuePair(APP_VERSION, mAppVersion));
        infos.add(new BasicNameValuePair(APP_MEMORY_USAGE, mAppMemoryUsage));
        infos.add(new BasicNameValuePair(DEVICE_MODEL, mDeviceModel));
        infos.add(new BasicNameValuePair(DEVICE_MANUFACTURER, mDeviceManufacturer));
        infos.add(new BasicNameValuePair(DEVICE_FREE_SPACE, mDeviceFreeSpace));
        infos.add(new BasicNameValuePair(ENVIRONMENT_VERSION, mEnvironmentVersion));
        infos.add(new BasicNameValuePair(STACKTRACE, mStacktrace));
        infos.add(new BasicNameValuePair(EVENTLOGSTACK, mEventLogStack));

        return infos;
    }

    public static String getExceptionUrl() {
        String baseUrl = Branding.getString("base_url");
        // Keeps the base URL up to and including ".com" and drops any path after it, since +4 is
        // the length of ".com". The two fixed segments are then appended, with the crashes segment
        // last.
        String parsedUrl = baseUrl.substring(0, baseUrl.indexOf(".com/") + 4);
        Uri.Builder builder = Uri.parse(parsedUrl).buildUpon();
        builder.appendPath(URL_FUNNY_PATH);
        builder.appendPath(URL_CRASHES_PATH);

        return builder.build().toString();
    }
}
