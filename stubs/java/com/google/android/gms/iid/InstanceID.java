/*
 * Stand-in for com.google.android.gms.iid.InstanceID (Google Play services, not served by any
 * registry). A token is made once per install and sender/scope (a random UUID) and kept in the
 * app's SharedPreferences file "gms_instance_id".
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * The app instance's identity towards GCM.
 */
public class InstanceID {

    private static final String PREFERENCES_NAME = "gms_instance_id";

    private static InstanceID sInstance;

    private final SharedPreferences mPreferences;

    private InstanceID(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID(context);
        }
        return sInstance;
    }

    /**
     * The token of this install for the sender and scope; the same on every call.
     */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = mPreferences.getString(key, null);
        if (token == null) {
            // A local random UUID; the real getToken fetches one from the server.
            token = UUID.randomUUID().toString();
            mPreferences.edit().putString(key, token).commit();
        }
        return token;
    }
}
