package com.zaltafen.pmx_client.utils.location;

import android.location.Location;

/**
 * No-op Listener so callers override only the callbacks they need.
 */
public class LocationListenerAdapter implements LocationHelper.Listener {

    @Override
    public void onConnected(boolean locationAvailable) {
        // do nothing in here
    }

    @Override
    public void onConnectionFailed(String error) {
        // do nothing in here
    }

    @Override
    public void onLocationChanged(Location location) {
        // do nothing in here
    }
}
