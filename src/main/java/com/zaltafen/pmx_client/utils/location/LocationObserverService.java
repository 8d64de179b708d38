/*
 * A background service that watches location and reacts once the device leaves a Place. The Place
 * arrives in the start intent, and each fix from the shared LocationHelper is measured against the
 * place's coordinates. Once a fix lies beyond the radius, the service shows the lock screen if the
 * app is in the foreground, posts a notification, stops the helper's updates and stops itself.
 */
package com.zaltafen.pmx_client.utils.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.profile.Place;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.NotificationCreator;
import com.zaltafen.pmx_client.utils.Utils;

public class LocationObserverService extends Service implements LocationHelper.Listener {

    public static final String INTENT_KEY_KIOSK_LOCATION = "intent_key_kiosk_location";

    private Place mPlace;

    public LocationObserverService() {
        // The service registers at construction only if the singleton already exists; otherwise
        // this instance receives no fixes.
        if (LocationHelper.isInstantiated()) {
            LocationHelper.getInstance().addListener(this);
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so it cannot be bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves mPlace unchanged.
        if (intent != null) {
            mPlace = intent.getParcelableExtra(INTENT_KEY_KIOSK_LOCATION);
        }
        // The base Service result is returned, so restart behaviour follows the platform default.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onConnected(boolean locationAvailable) {
        // not used
    }

    @Override
    public void onConnectionFailed(String error) {
        // not used
    }

    @Override
    public void onLocationChanged(Location location) {
        // Without a Place no check is made, so fixes that arrive before the start intent are
        // ignored.
        if (mPlace != null) {
            // The provider string only labels this synthetic Location, which holds just the
            // place's coordinates.
            Location kioskLocation = new Location("kiosk");
            kioskLocation.setLatitude(mPlace.mLatitude);
            kioskLocation.setLongitude(mPlace.mLongitude);
            // distanceTo returns metres, so mRadius is compared as metres. For example, with a
            // radius of 200, a fix 250 m away is out of range and one 150 m away is not.
            if (location.distanceTo(kioskLocation) > mPlace.mRadius) {
                showLockScreenIfNeeded();
                sendLocalPushNotification(mPlace);
                // This stops updates on the shared helper, so every other listener stops receiving
                // fixes as well.
                LocationHelper.getInstance().stopLocationUpdates();
                stopSelf();
            }
        }
    }

    private void sendLocalPushNotification(Place place) {
        NotificationCreator.sendInternalBrowserNotification(this, getNotificationMessage(place), getNotificationActionUrl(place));
    }

    private void showLockScreenIfNeeded() {
        if (Utils.isAppInForeground(this)) {
            ActivityLauncher.launchLockScreenActivity(this);
        }
    }

    private String getNotificationMessage(Place place) {
        // A null or empty leave message falls back to the default string resource.
        return TextUtils.isEmpty(place.mLeaveMessage)
                ? getString(R.string.free_reading_default_leave_message)
                : place.mLeaveMessage;
    }

    private String getNotificationActionUrl(Place place) {
        return TextUtils.isEmpty(place.mLeaveActionUrl)
                ? Branding.getString("free_reading_out_of_range_action_url")
                : place.mLeaveActionUrl;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops the singleton from calling into a destroyed service.
        LocationHelper.getInstance().removeListener(this);
    }
}
