/*
 * Stand-in for com.google.android.gms.location.LocationAvailability (Google Play services, not
 * served by any registry).
 */
package com.google.android.gms.location;

/**
 * Whether the device location is known.
 */
public class LocationAvailability {

    private final boolean mIsLocationAvailable;

    LocationAvailability(boolean isLocationAvailable) {
        mIsLocationAvailable = isLocationAvailable;
    }

    public boolean isLocationAvailable() {
        return mIsLocationAvailable;
    }
}
