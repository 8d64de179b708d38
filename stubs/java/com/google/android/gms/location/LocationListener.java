/*
 * Stand-in for com.google.android.gms.location.LocationListener (Google Play services, not
 * served by any registry).
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Told about new locations requested through FusedLocationApi.requestLocationUpdates.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
