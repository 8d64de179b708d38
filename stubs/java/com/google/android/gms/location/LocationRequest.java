/*
 * Stand-in for com.google.android.gms.location.LocationRequest (Google Play services, not served
 * by any registry). FusedLocationProviderApi reads the interval; the fastest interval and the
 * priority are taken and not kept.
 */
package com.google.android.gms.location;

/**
 * How often location updates are wanted.
 */
public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long mInterval;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
