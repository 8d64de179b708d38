/*
 * Static helpers for an Android app, grouped by task. Some launch intents: the mail-client check
 * and the external and internal browsers. Others sort lists of HasId objects by numeric id, format
 * dates and prices, pull file names and suffixes out of URLs, and post a registration id to the
 * server, plus screen, orientation and OS-version checks. Version handling shares state through
 * PreferencesHelper: isApplicationUpdated reads and writes the stored version code, and a
 * successful registration callback writes it as well. Many checks read configuration from the
 * PMXApplication singleton, so that instance must exist before they are called.
 */
package com.zaltafen.pmx_client.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.WebViewActivity;
import com.zaltafen.pmx_client.enums.promotion.DisplayMode;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.interfaces.HasId;
import com.zaltafen.pmx_client.models.GCMRegistrationId;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.InvalidObjectException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Utils {

    public static final String LOG_TAG = Utils.class.getSimpleName();

    /**
     * Fallback text returned by tryGetAppVersionName when the version name cannot be read or is
     * empty.
     */
    public static final String UNKNOWN = "unknown";

    public static final String MIME_TEXT_PLAIN = "text/plain";

    public static final String MIME_TEXT_HTML = "text/html";

    /**
     * getStoreUrl appends the app's package name to this prefix or to the Amazon prefix below.
     */
    public static final String PLAYSTORE_URL_PREFIX = "https://play.google.com/store/apps/details?id=";

    public static final String AMAZONSTORE_URL_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p=";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, computed as long.
     */
    private static final long ONE_DAY_IN_MILLISEC = 1000L * 60 * 60 * 24;

    /**
     * Returns true when at least one activity resolves an ACTION_SEND intent typed text/html.
     */
    public static boolean isMailClientInstalled(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        
        intent.setType(MIME_TEXT_HTML);

        List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(intent, 0);

        return infoList.size() > 0;
    }

    /**
     * When URLUtil rejects the URL, nothing is launched and a long error toast is shown instead.
     */
    public static void openExternalBrowser(Context context, String url) {
        if (URLUtil.isValidUrl(url)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity,
            // such as the application context.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);
        } else {
            Toaster.toastLong(R.string.toast_error_invalid_url);
        }

    }

    /**
     * Unlike openExternalBrowser, an invalid URL is ignored without any feedback.
     */
    public static void openInternalBrowser(Context context, String url) {
        if (URLUtil.isValidUrl(url)) {
            Intent browserIntent = new Intent(context, WebViewActivity.class);
            browserIntent.putExtra("intent_key_url", url);
            context.startActivity(browserIntent);
        }
    }

    /**
     * The HTML is not checked and is handed to WebViewActivity under a different extra key than
     * the URL variant uses.
     */
    public static void openInternalBrowserWithHtmlContent(Context context, String htmlContent) {
        Intent browserIntent = new Intent(context, WebViewActivity.class);
        browserIntent.putExtra("intent_key_html_content", htmlContent);
        context.startActivity(browserIntent);
    }

    /**
     * Each call builds a new cached thread pool, so the task does not wait behind tasks on
     * AsyncTask's default serial executor. Only Errors are caught and logged. An
     * IllegalStateException from running the same AsyncTask twice is an Exception and still
     * reaches the caller.
     */
    public static <Params, Progress, Result> void  executeBackgroundTask(AsyncTask<Params, Progress, Result> task, Params... params) {
        ExecutorService executorService = Executors.newCachedThreadPool();

        try {
            if (params != null && params.length > 0) {
                task.executeOnExecutor(executorService, params);
            } else {
                // With no params, null is passed as the whole varargs array.
                task.executeOnExecutor(executorService, null);
            }
        } catch (Error e) {
            Log.e(LOG_TAG, ":: executeBackgroundTask ::", e);
        }
    }

    /**
     * If either or both arguments are null, the result is false, so two nulls do not count as
     * equal.
     */
    public static boolean equals(String text, String other) {
        if (text != null && other != null) {
            return text.equals(other);
        }

        return false;
    }

    /**
     * Same null rule as the String overload.
     */
    public static boolean equals(Class clazz, Class other) {
        if (clazz != null && other != null) {
            return clazz.equals(other);
        }

        return false;
    }

    /**
     * Has a side effect: on a mismatch it stores the current versionCode. It therefore returns
     * true once per version change, and an immediate second call returns false.
     */
    public static boolean isApplicationUpdated(Context context) {
        int appVersion = PreferencesHelper.getAppVersion();
        int currentVersion = getAppVersion(context);

        if (appVersion != currentVersion) {
            PreferencesHelper.setAppVersion(currentVersion);
            return true;
        }

        return false;
    }

    /**
     * A null collection counts as empty.
     */
    public static boolean isCollectionEmpty(Collection collection) {
        if (collection == null) {
            return true;
        }

        return collection.isEmpty();
    }

    /**
     * Reads the application-wide configuration. This check and isDeviceInLandscape can both return
     * false when the orientation is undefined.
     */
    public static boolean isDeviceInPortrait() {
        return PMXApplication
                .getInstance()
                .getResources()
                .getConfiguration()
                .orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isDeviceInLandscape() {
        return PMXApplication
                .getInstance()
                .getResources()
                .getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Sorts the given list in place and returns that same list. A null list is returned as null.
     * Ids are compared as integers, and any id that fails to parse counts as 0. Example, ascending
     * with ids "10", "3", "x": the result is "x"(0), "3", "10", a numeric order rather than a
     * string order.
     */
    public static <DataObject extends HasId> List<DataObject> sortById(List<DataObject> dataObjects, final boolean ascending) {
        if (dataObjects != null) {
            Collections.sort(dataObjects, new Comparator<DataObject>() {
                @Override
                public int compare(DataObject dataObject, DataObject dataObject2) {
                    if (ascending) {
                        return tryParseInt(dataObject.getId()) - tryParseInt(dataObject2.getId());
                    }

                    return tryParseInt(dataObject2.getId()) - tryParseInt(dataObject.getId());
                }
            });
        }

        return dataObjects;
    }

    /**
     * Parses the id's toString(). A value that is not an int is logged and yields 0.
     */
    private static <IdType> int tryParseInt(IdType text) {
        try {
            return Integer.parseInt(text.toString());
        } catch (NumberFormatException numberFormatException) {
            Log.e(LOG_TAG, " :: tryParseInt :: ", numberFormatException);
        }

        return 0;
    }

    /**
     * Null throws InvalidObjectException. Otherwise the result is zero-padded day, month and
     * four-digit year separated by dots, in the default time zone.
     */
    public static String formatDate(Date date) throws InvalidObjectException {
        validateObject(date);
        return new SimpleDateFormat("dd.MM.yyyy").format(date);
    }

    /**
     * Accepts any object despite the parameter name. Only null is rejected.
     */
    public static void validateObject(Object text) throws InvalidObjectException {
        if (text == null) {
            throw new InvalidObjectException("The object to work with is null");
        }
    }

    /**
     * The currency is checked before the price. Example: "4.99" and "EUR" give "4.99 EUR".
     */
    public static String formatPrice(String price, String currencyCode)throws InvalidObjectException {
        validateObject(currencyCode);
        validateObject(price);
        return price + " " + currencyCode;
    }

    public static String extractFileName(String url) throws FileNameExtractionException {
        if (TextUtils.isEmpty(url)) {
            throw new FileNameExtractionException("url is empty");
        }

        int beginIndex = url.lastIndexOf("/");
        int endIndex = url.length();

        validateIndex(beginIndex, endIndex);

        return url.substring(beginIndex + 1, endIndex);
    }

    /**
     * Also throws when begin is past end, even though the message only mentions a negative index.
     */
    private static void validateIndex(int beginIndex, int endIndex) throws FileNameExtractionException {
        if (beginIndex < 0 || beginIndex > endIndex) {
            throw new FileNameExtractionException("index is < 0");
        }
    }

    public static String extractFileSuffix(String url) throws FileNameExtractionException {
        if (TextUtils.isEmpty(url) || !url.contains(".")) {
            return "";
        }

        // The last dot may lie inside the query string, e.g. "a.mp3?v=1.2", where the dot follows
        // the "?" so the begin lies past the end and FileNameExtractionException is thrown.
        int beginIndex = url.lastIndexOf(".");
        int endIndex = getSuffixEnd(url);
        int urlLength = url.length();

        validateIndex(beginIndex, endIndex);
        validateIndex(endIndex, urlLength);

        String suffix = url.substring(beginIndex, endIndex);
        // The comparison is case-sensitive, so ".JPG" or ".jpeg" throws.
        validateSuffix(suffix);

        return suffix;
    }

    private static int getSuffixEnd(String url) {
        return url.contains("?") ? url.lastIndexOf("?") : url.length();
    }

    private static void validateSuffix(String suffix) throws FileNameExtractionException {
        if (!suffix.equals(".jpg")
                && !suffix.equals(".mp3") && !suffix.equals(".mp4") && !suffix.equals(".zip")) {
            throw new FileNameExtractionException("suffix is invalid");
        }
    }

    /**
     * Serialises the id to JSON and sends it asynchronously. Results arrive only through the
     * listener built in sendGCMRegistrationIdRequest.
     */
    public static void postGCMRegistrationIdToServer(final Context context, final String registrationId) {
        String gcmIdJsonString = new GCMRegistrationId(registrationId).toJSONString();
        trySendGCMRegistrationIdRequest(context, registrationId, gcmIdJsonString);
    }

    /**
     * An API that is not set up is reported with a toast naming "GCMRegistrationUrl" and is not
     * rethrown.
     */
    private static void trySendGCMRegistrationIdRequest(Context context, String registrationId, String gcmIdJsonString) {
        try {
            sendGCMRegistrationIdRequest(context, registrationId, gcmIdJsonString);
        } catch (ApiNotInitializedException exception) {
            Toaster.toastLong(R.string.toast_error_missing_url, "GCMRegistrationUrl");
        }
    }

    private static void sendGCMRegistrationIdRequest(final Context context, final String registrationId, String gcmIdJsonString) throws ApiNotInitializedException {
        ServerHelper.sendGCMRegistrationIdRequest(gcmIdJsonString, new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader response, int statusCode) {
                DebugLogger.d(" :: GCMRegistration :: RegisterGCM POST to server success");

                PreferencesHelper.setAppVersion(Utils.getAppVersion(context));
                PreferencesHelper.setGcmRegistrationId(registrationId);
            }

            @Override
            public void onResponseFailed(Exception exception) {
                DebugLogger.w(" :: GCMRegistration :: RegisterGCM POST to server failed - " + exception.getMessage());
            }

        });
    }

    /**
     * Never throws for a missing package. The UNKNOWN fallback is used instead.
     */
    public static String tryGetAppVersionName() {
        String appVersionName = UNKNOWN;

        try {
            appVersionName = getAppVersionName();
        } catch (PackageManager.NameNotFoundException packageManagerException) {
            Log.e(LOG_TAG, ":: tryGetAppVersionName ::", packageManagerException);
        }

        return appVersionName;
    }

    /**
     * Uses the application singleton's context. A null or empty versionName yields UNKNOWN.
     */
    private static String getAppVersionName() throws PackageManager.NameNotFoundException {
        String versionName = UNKNOWN;

        Context context = PMXApplication.getInstance().getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

        if (!TextUtils.isEmpty(packageInfo.versionName)) {
            versionName = packageInfo.versionName;
        }

        return versionName;
    }

    /**
     * Unlike the version-name lookup, a missing package is rethrown as an unchecked
     * RuntimeException.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException exception) {
            throw new RuntimeException("Could not get package name: " + exception);
        }
    }

    public static long getReviewIntervalInMilliSec() {
        long reviewIntervalInDays = Branding.getInteger("review_interval_in_days");
        // The long constant forces long arithmetic. 30 days gives 2,592,000,000 ms, which is
        // beyond the int range.
        return ONE_DAY_IN_MILLISEC * reviewIntervalInDays;
    }

    public static String getStoreUrl() {
        PMXApplication pmxApplication = (PMXApplication) PMXApplication.getInstance();
        String packageName = pmxApplication.getPackageName();

        // Branding decides the store. The package name is appended to the chosen prefix.
        String storeUrl = Branding.isAmazonAppStore() ? AMAZONSTORE_URL_PREFIX : PLAYSTORE_URL_PREFIX;
        storeUrl += packageName;

        return storeUrl;
    }

    /**
     * Builds "title | price". For example, title "Monthly" with "2.99" gives "Monthly | 2.99".
     */
    public static String formatSubscriptionPurchaseButtonText(SubscriptionType subscriptionType, String priceText) {
        StringBuilder builder = new StringBuilder(1024);
        builder.append(subscriptionType.mTitle).append(" | ").append(priceText);
        return builder.toString();
    }

    public static boolean isSmallScreen() {
        // Masks out the size bits of screenLayout before comparing.
        return (PMXApplication.getInstance().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public static boolean isNormalScreen() {
        return (PMXApplication.getInstance().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /**
     * Large and xlarge layouts give false.
     */
    public static boolean isPhoneScreen() {
        return isSmallScreen() || isNormalScreen();
    }

    /**
     * clear() zeroes every field, so the result is exactly midnight in the default time zone. As
     * with Calendar.set, month is zero-based (0 = January).
     */
    public static Date createDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, 0, 0);

        return calendar.getTime();
    }

    /**
     * Matches case-sensitively against the lowercase enum names "fit" and "crop". "FIT", null or
     * anything else gives NOT_AVAILABLE.
     */
    public static DisplayMode getDisplayMode(String displayModeString) {
        if (TextUtils.equals(displayModeString, DisplayMode.FIT.name().toLowerCase())) {
            return DisplayMode.FIT;
        } else if (TextUtils.equals(displayModeString, DisplayMode.CROP.name().toLowerCase())) {
            return DisplayMode.CROP;
        }

        return DisplayMode.NOT_AVAILABLE;
    }

    /**
     * Strictly above, so a KitKat device itself gives false.
     */
    public static boolean isDeviceVersionAboveKitkat() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    /**
     * On Marshmallow itself, this and isDeviceVersionAboveMarshmallow are both false.
     */
    public static boolean isDeviceVersionBelowMarshmallow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    public static boolean isDeviceVersionAboveMarshmallow() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        final String packageName = context.getPackageName();
        // A process counts only if its name equals the package name exactly, so the app's
        // secondary processes named "package:suffix" never match.
        for (ActivityManager.RunningAppProcessInfo runningProcessInfo : runningAppProcesses) {
            if (runningProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                    runningProcessInfo.importance == 150) {
                if (TextUtils.equals(runningProcessInfo.processName, packageName)) {
                    return true;
                }
            }
        }

        return false;
    }
}
