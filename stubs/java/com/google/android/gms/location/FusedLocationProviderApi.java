/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Google Play services, not
 * served by any registry). It answers from Android's own LocationManager: the last location is the
 * newest last known location over the providers, updates come from every enabled provider. Like
 * the real API, it needs the location permission.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The fused location provider, reached through LocationServices.FusedLocationApi.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest last known location of all providers, or null when none is known.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = getLocationManager(client);
        Location lastLocation = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                lastLocation = location;
            }
        }
        return lastLocation;
    }

    /**
     * Location is available when some provider knows a location.
     */
    public LocationAvailability getLocationAvailability(GoogleApiClient client) {
        return new LocationAvailability(getLastLocation(client) != null);
    }

    /**
     * Registers the listener with every enabled active provider at the request's interval,
     * replacing an earlier registration of it; updates arrive on the main looper.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        LocationManager locationManager = getLocationManager(client);
        // Only the providers enabled at this call are used; one enabled later never sends updates.
        for (String provider : locationManager.getProviders(true)) {
            // The passive provider repeats the other providers' fixes.
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // Updates always arrive on the main looper; the real API uses the calling thread's
                // looper.
                locationManager.requestLocationUpdates(provider, request.mInterval, 0, platformListener, Looper.getMainLooper());
            }
        }
        mListeners.put(listener, platformListener);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = mListeners.remove(listener);
        if (platformListener != null) {
            getLocationManager(client).removeUpdates(platformListener);
        }
    }
}
