package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's branding settings: a flat JSON object read once from assets/branding.json. Flags
 * changed on the debug screen are kept in their own SharedPreferences and win over the file.
 */
public class Branding {

    private static final String LOG_TAG = Branding.class.getSimpleName();

    public static final String BRANDING_FILE = "branding.json";
    public static final String OVERRIDES_PREFERENCES = "branding_overrides";

    private static final String STORE_GOOGLE = "google";
    private static final String STORE_AMAZON = "amazon";
    private static final String ENVIRONMENT_DEVELOPMENT = "development";
    private static final String ENVIRONMENT_TESTING = "testing";

    /**
     * Starts as an empty object, so every getter returns its default even before instantiate or
     * after a failed parse.
     */
    private static JSONObject mSettings = new JSONObject();
    private static SharedPreferences mOverrides;

    /**
     * A missing or broken file is logged and leaves every setting at its default (false, 0, "").
     */
    public static void instantiate(Context context) {
        // Set before parsing, so overrides work even when the file is missing or broken.
        mOverrides = context.getSharedPreferences(OVERRIDES_PREFERENCES, Context.MODE_PRIVATE);

        try {
            mSettings = new JSONObject(readAsset(context, BRANDING_FILE));
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: instantiate ::", e);
        }
    }

    private static String readAsset(Context context, String fileName) throws Exception {
        InputStream inputStream = context.getAssets().open(fileName);
        try {
            // "\\A" matches only at input start, so the scanner returns the whole stream as one
            // token. An empty file gives "", which fails to parse and is handled like a missing
            // one.
            Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            // Closes the stream even when reading throws.
            inputStream.close();
        }
    }

    public static boolean getBoolean(String key) {
        // Only boolean lookups see the overrides. Strings, integers and the zoom scale always come
        // from the file. The null check allows calls before instantiate.
        if (mOverrides != null && mOverrides.contains(key)) {
            return mOverrides.getBoolean(key, false);
        }

        return mSettings.optBoolean(key, false);
    }

    /**
     * Keeps the value across restarts; the debug screen restarts the app after a change.
     */
    public static void setBoolean(String key, boolean value) {
        // commit writes synchronously, so the value is stored before the restart. Calling this
        // before instantiate throws, since mOverrides is null.
        mOverrides.edit().putBoolean(key, value).commit();
    }

    public static String getString(String key) {
        return mSettings.optString(key, "");
    }

    public static int getInteger(String key) {
        return mSettings.optInt(key, 0);
    }

    public static int getVisibilityForBoolean(String key) {
        return getBoolean(key) ? View.VISIBLE : View.GONE;
    }

    /**
     * VISIBLE only when both flags are true.
     */
    public static int getVisibilityForBooleanAnd(String key, String otherKey) {
        return getBoolean(key) && getBoolean(otherKey) ? View.VISIBLE : View.GONE;
    }

    public static boolean isGoogleAppStore() {
        // The match is exact and case-sensitive. A missing "store" matches neither store.
        return STORE_GOOGLE.equals(getString("store"));
    }

    public static boolean isAmazonAppStore() {
        return STORE_AMAZON.equals(getString("store"));
    }

    /**
     * Debug builds show the debug branding screen and ask the server for preview editions.
     */
    public static boolean isDebug() {
        return getBoolean("debug");
    }

    public static boolean isDebugLoggingEnabled() {
        return getBoolean("debug_logging_enabled");
    }

    public static boolean isDevelopmentApp() {
        // A missing "environment" is neither development nor testing.
        return ENVIRONMENT_DEVELOPMENT.equals(getString("environment"));
    }

    public static boolean isTestingApp() {
        return ENVIRONMENT_TESTING.equals(getString("environment"));
    }

    /**
     * Editions and subscriptions are sold in app only through a store with in-app billing.
     */
    public static boolean isInAppPurchaseEnabled() {
        return isGoogleAppStore() || isAmazonAppStore();
    }

    /**
     * The subscription screen offers buying and viewing subscriptions, so either flag shows it.
     */
    public static boolean shouldShowSubscriptionButton() {
        return getBoolean("iap_subscription_purchase_enabled")
                || getBoolean("active_subscription_view_enabled");
    }

    public static String getExternalRegistrationEndpointUrl() {
        return getString("external_registration_endpoint_url");
    }

    public static float getReaderMaxZoomScale() {
        // Defaults to 1 when the key is missing or not a number.
        return (float) mSettings.optDouble("reader_max_zoom_scale", 1);
    }
}
