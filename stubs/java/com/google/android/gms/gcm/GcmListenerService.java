/*
 * Stand-in for com.google.android.gms.gcm.GcmListenerService (Google Play services, not served by
 * any registry). A plain Service: a message arrives as a started intent with the GCM receive
 * action (com.google.android.c2dm.intent.RECEIVE), whose extras are the message data and whose
 * "from" extra is the sender; onMessageReceived is called with them on the main thread.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Receives GCM messages; subclasses handle them in onMessageReceived.
 */
public abstract class GcmListenerService extends Service {

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_FROM = "from";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() == null ? new Bundle() : intent.getExtras();
            String from = data.getString(EXTRA_FROM);
            data.remove(EXTRA_FROM);
            // Called on the main thread here; the real service calls it on a background thread.
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
