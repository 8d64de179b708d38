/*
 * Defines the shared location abstraction: a process-wide singleton, chosen once through Branding
 * between the platform-manager and Play-services implementations. It keeps the newest fix in
 * mLastLocation and fans connection, failure and location callbacks out to registered listeners.
 * Subclasses fill mLastLocation and call the invoke methods. Callers run instantiate once, then
 * getInstance, initLocationService and getLastLocation.
 */
package com.zaltafen.pmx_client.utils.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zaltafen.pmx_client.exceptions.LocationNotFoundException;
import com.zaltafen.pmx_client.utils.Branding;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LocationHelper  {

    protected Context mContext;
    protected Location mLastLocation;
    /**
     * 1000 * 60 * 5 = 300000 ms, five minutes; the fused request also derives its fastest interval
     * from this value.
     */
    public static final int LOCATION_UPDATE_INTERVAL = 1000 * 60 * 5;
    /**
     * Copy-on-write, so a listener may add or remove listeners, itself included, while a dispatch
     * loop is iterating, without a ConcurrentModificationException.
     */
    private List<Listener> mListeners;

    private static LocationHelper mInstance;

    public static void instantiate(Context context) {
        // Only the first call creates the instance; later calls are ignored, even with a different
        // Context.
        if (mInstance == null) {
            mInstance = Branding.isAmazonAppStore()
                    ? new AmazonLocationHelper(context)
                    : new GoogleLocationHelper(context);
        }
    }

    public static boolean isInstantiated() {
        return mInstance != null;
    }

    public static LocationHelper getInstance() {
        // Calling this before instantiate fails fast instead of returning null.
        if (mInstance == null) {
            throw new IllegalStateException("LocationHelper is not instantiated - call LocationServiceManager.instantiate()");
        }
        return mInstance;
    }

    public LocationHelper(Context context) {
        mContext = context;
        mListeners = new CopyOnWriteArrayList<>();
    }

    public abstract void initLocationService(Listener listener);

    /**
     * Should start async location update request
     */
    public abstract void requestLocationUpdates();

    /**
     * Initializes the last known location, which may stay null
     */
    protected abstract void initLastKnownLocation();

    public abstract boolean isLocationAvailable();

    public abstract void stopLocationUpdates();

    public void addListener(Listener listener) {
        // A null listener is ignored. The same listener added twice is stored twice and called
        // twice per event, and removeListener drops one copy at a time.
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    protected void invokeOnConnected() {
        for (Listener listener : mListeners) {
            // isLocationAvailable is evaluated again for each listener, not once per dispatch.
            listener.onConnected(isLocationAvailable());
        }
    }

    protected void invokeOnConnectionFailed(String error) {
        for (Listener listener : mListeners) {
            listener.onConnectionFailed(error);
        }
    }

    protected void invokeOnLocationChanged(Location location) {
        for (Listener listener : mListeners) {
            listener.onLocationChanged(location);
        }
    }

    public Location getLastLocation() throws LocationNotFoundException {
        // May first refresh a missing or stale fix through the subclass. If the fix is still null
        // after that, the method throws LocationNotFoundException instead of returning null.
        initLastKnownLocationIfNeeded();
        if (mLastLocation != null) {
            return mLastLocation;
        } else {
            throw new LocationNotFoundException();
        }
    }

    /**
     * Reloads the last known location via {@link #initLastKnownLocation()} when it is
     * missing or older than six minutes.
     */
    private void initLastKnownLocationIfNeeded() {
        // The six-minute limit, 360000 ms, is one minute longer than LOCATION_UPDATE_INTERVAL.
        // getTime is in epoch milliseconds, the same unit as currentTimeMillis.
        if (mLastLocation == null || System.currentTimeMillis() - mLastLocation.getTime() > 6 * 60 * 1000) {
            initLastKnownLocation();
        }
    }

    public boolean isLocationServiceEnabled(Context context) {
        // Uses the Context argument, not mContext. Only GPS and network count; the passive
        // provider is not checked.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
               locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public interface Listener {

        /**
         * locationAvailable carries the implementation's isLocationAvailable result at the moment
         * of dispatch.
         */
        void onConnected(boolean locationAvailable);

        void onConnectionFailed(String error);

        void onLocationChanged(Location location);
    }
}
