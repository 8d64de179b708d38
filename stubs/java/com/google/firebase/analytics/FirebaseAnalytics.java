/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase, not served by any
 * registry): a plain stand-in that writes each event to the log (tag "FirebaseAnalytics") while
 * collection is enabled, which it is until switched off.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Logs analytics events.
 */
public class FirebaseAnalytics {

    private static final String LOG_TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics sInstance;

    private boolean mIsCollectionEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        if (mIsCollectionEnabled) {
            // Only logs; the real one validates names and uploads events.
            Log.i(LOG_TAG, "logEvent: " + name + " " + params);
        }
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mIsCollectionEnabled = enabled;
        Log.i(LOG_TAG, "analytics collection " + (enabled ? "enabled" : "disabled"));
    }
}
