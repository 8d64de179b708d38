/*
 * Supplies location through the Play services fused provider. initLocationService only builds the
 * client and starts an asynchronous connect. The real setup happens later in onConnected, which
 * loads the last fix, notifies listeners and then requests periodic updates, while
 * onConnectionFailed passes the error text on. Each FusedLocationApi call is guarded by
 * isGoogleApiClientConnected because those calls need a connected client, so before connecting
 * they do nothing or report false.
 */
package com.zaltafen.pmx_client.utils.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class GoogleLocationHelper extends LocationHelper
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String LOG_TAG = "GoogleLocationHelper";

    private GoogleApiClient mGoogleApiClient;

    public GoogleLocationHelper(Context context) {
        super(context);
    }

    @Override
    public void initLocationService(Listener listener) {
        // This helper registers itself for both connection outcomes. It is also the location
        // listener passed to requestLocationUpdates and stopLocationUpdates.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        addListener(listener);
    }

    @Override
    protected void initLastKnownLocation() {
        if (isGoogleApiClientConnected()) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }
    }

    @Override
    public void requestLocationUpdates() {
        if (isGoogleApiClientConnected()) {
            LocationRequest locationRequest = new LocationRequest();
            // The interval is 300000 ms (five minutes), and the fastest interval is a fifth of
            // that, 60000 ms. Fixes that other clients request can therefore arrive as often as
            // once a minute.
            locationRequest.setInterval(LOCATION_UPDATE_INTERVAL);
            locationRequest.setFastestInterval(LOCATION_UPDATE_INTERVAL / 5);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        }
    }

    @Override
    public boolean isLocationAvailable() {
        if (isGoogleApiClientConnected()) {
            LocationAvailability locationAvailability = LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient);
            // True only when the availability object is non-null and reports a location as
            // available. A null result counts as unavailable.
            return !(locationAvailability == null || locationAvailability != null && !locationAvailability.isLocationAvailable());
        }
        return false;
    }

    @Override
    public void stopLocationUpdates() {
        if (isGoogleApiClientConnected())  {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.mLastLocation = location;
        invokeOnLocationChanged(location);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The cached fix is read before invokeOnConnected so that getLastLocation can return it at
        // once. Updates are requested only after listeners have been told.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        invokeOnConnected();
        requestLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Suspension is only logged here; i is the cause code that Play services supplies.
        Log.w(LOG_TAG, ":: onConnectionSuspended :: cause = " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // getErrorMessage may be null, and listeners receive it unchanged.
        invokeOnConnectionFailed(connectionResult.getErrorMessage());
    }

    private boolean isGoogleApiClientConnected() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }
}
