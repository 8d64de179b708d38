/*
 * Supplies location through the platform LocationManager. initLocationService picks an enabled
 * fine-accuracy provider, fills mLastLocation from cached fixes, subscribes for updates and then
 * tells listeners. Each fix that arrives in onLocationChanged replaces the shared mLastLocation
 * before listeners hear of it. mLocationManager and mBestProvider stay null until
 * initLocationService runs, so the other methods check them first.
 */
package com.zaltafen.pmx_client.utils.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class AmazonLocationHelper extends LocationHelper implements LocationListener {

    private LocationManager mLocationManager;
    private String mBestProvider;

    public AmazonLocationHelper(Context context) {
        super(context);
    }

    @Override
    public void initLocationService(Listener listener) {
        // The manager has to be fetched first because getBestProvider and the last-location
        // lookups both read it.
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mBestProvider = getBestProvider();
        addListener(listener);
        // The cached fix is loaded before invokeOnConnected, so isLocationAvailable already sees
        // it when the listener added above is told.
        initLastKnownLocation();
        requestLocationUpdates();
        invokeOnConnected();
    }

    private String getBestProvider() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // With enabledOnly set to true, only enabled providers qualify. A null result means none
        // matched, and the passive provider is used instead.
        String bestProvider = mLocationManager.getBestProvider(criteria, true);
        return bestProvider == null ? LocationManager.PASSIVE_PROVIDER : bestProvider;
    }

    @Override
    protected void initLastKnownLocation() {
        // Providers are tried in this order, and the first non-null cached fix wins. A repeat,
        // such as the best provider also being GPS, costs only one extra null check.
        initLastLocationIfNeeded(mBestProvider);
        initLastLocationIfNeeded(LocationManager.GPS_PROVIDER);
        initLastLocationIfNeeded(LocationManager.NETWORK_PROVIDER);
        initLastLocationIfNeeded(LocationManager.PASSIVE_PROVIDER);
    }

    private void initLastLocationIfNeeded(String provider) {
        // A non-null mLastLocation is left as it is, which ends the chain after the first hit.
        if (mLastLocation == null && mLocationManager != null) {
            mLastLocation = mLocationManager.getLastKnownLocation(provider);
        }
    }

    @Override
    public void requestLocationUpdates() {
        if (mBestProvider != null && mLocationManager != null) {
            // Asks for a fix about every LOCATION_UPDATE_INTERVAL (300000 ms, five minutes) with
            // no distance threshold. This listener overload delivers callbacks on the calling
            // thread's Looper.
            mLocationManager.requestLocationUpdates(mBestProvider, LOCATION_UPDATE_INTERVAL, 0, this);
        } else {
            invokeOnConnectionFailed("GPS is not enabled");
        }
    }

    @Override
    public boolean isLocationAvailable() {
        // There is no fix both when mLastLocation is null and when its latitude or longitude is
        // exactly 0.
        return mLastLocation != null && mLastLocation.getLatitude() != 0 && mLastLocation.getLongitude() != 0;
    }

    @Override
    public void stopLocationUpdates() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        invokeOnLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Not used
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Not used
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Not used
    }
}
