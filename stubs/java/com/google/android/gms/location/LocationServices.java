/*
 * Stand-in for com.google.android.gms.location.LocationServices (Google Play services, not served
 * by any registry): its fused location provider answers from Android's own LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Entry point of the location APIs.
 */
public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
