package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.Intent;

import com.zaltafen.pmx_client.models.profile.Place;
import com.zaltafen.pmx_client.utils.location.LocationObserverService;

/**
 * Starts the app's background services with the extras they read.
 */
public class ServiceLauncher {

    /**
     * The service locks the reader once the device leaves the radius of the given place.
     */
    public static void startLocationObserverService(Context context, Place place) {
        Intent intent = new Intent(context, LocationObserverService.class);
        // putExtra accepts the place only because Place is Parcelable or Serializable.
        intent.putExtra(LocationObserverService.INTENT_KEY_KIOSK_LOCATION, place);
        // A service that is already running gets this intent in onStartCommand again; no second
        // instance is started.
        context.startService(intent);
    }
}
