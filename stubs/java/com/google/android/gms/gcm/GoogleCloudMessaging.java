/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services, not served
 * by any registry): only the scope of GCM instance-id tokens.
 */
package com.google.android.gms.gcm;

/**
 * Google Cloud Messaging constants.
 */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
