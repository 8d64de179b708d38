/*
 * Stand-in for com.google.android.gms.location.LocationRequest (Google Play services, not served
 * by any registry).
 */
package com.google.android.gms.location;

/**
 * How often and how precisely location updates are wanted.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long mInterval = 60 * 60 * 1000;
    long mFastestInterval = mInterval / 6;
    int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }
}
