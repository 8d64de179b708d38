/*
 * Checks whether Google Play services can be used on the device. If they cannot, it either shows
 * the library's recovery dialog or closes the activity. checkPlayServices reports availability as
 * a boolean, and the private helpers handle the failure path. Any exception thrown there is logged
 * and swallowed, so the caller still gets false.
 */
package com.zaltafen.pmx_client.utils.gcm;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GcmHelper {
    private static final String LOG_TAG = GcmHelper.class.getSimpleName();

    /**
     * Request code for the error dialog; the resolution result comes back to the activity's
     * onActivityResult with this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            tryToRecoverWithErrorDialog(resultCode, activity);
            return false;
        }
        return true;
    }

    private static void tryToRecoverWithErrorDialog(int resultCode, Activity activity) {
        try {
            recoverWithErrorDialog(resultCode, activity);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryToRecoverWithErrorDialog ::", e);
        }
    }

    private static void recoverWithErrorDialog(int resultCode, Activity activity) {
        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            GooglePlayServicesUtil.getErrorDialog(
                    resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
        } else {
            Log.i(LOG_TAG, "This device is not supported.");
            activity.finish();
        }
    }
}
