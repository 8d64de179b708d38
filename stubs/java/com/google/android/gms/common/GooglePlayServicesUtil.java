/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services, not
 * served by any registry). The stand-ins of the services the app uses (location, instance id,
 * GCM) are always present, so the check answers SUCCESS; there is no Play Store to recover from
 * an error through.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Availability check of Google Play services.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * No error can be fixed by the user here: there is no Play Store to install or update from.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
