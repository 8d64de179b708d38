/*
 * Stand-in for com.facebook.FacebookSdk (Facebook SDK, not served by any registry): a plain
 * stand-in with nothing to set up, since sharing goes through the Facebook app (see ShareDialog).
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Initialization of the Facebook SDK.
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        // Only logs, where Facebook's SDK sets itself up here.
        Log.i("FacebookSdk", "sdkInitialize: sharing goes through the Facebook app when it is installed");
    }
}
