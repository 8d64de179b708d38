/*
 * Turns each incoming GCM message into a kiosk-news notification, using only the "message" entry
 * of its data bundle; the sender is ignored.
 */
package com.zaltafen.pmx_client.utils.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.zaltafen.pmx_client.utils.NotificationCreator;

public class PmxGcmListenerService extends GcmListenerService {
    private static final String INTENT_KEY_MESSAGE = "message";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // A bundle without this key yields null, which is passed on as is.
        String message = data.getString(INTENT_KEY_MESSAGE);
        NotificationCreator.sendKioskNewsNotification(getBaseContext(), message);
    }
}
