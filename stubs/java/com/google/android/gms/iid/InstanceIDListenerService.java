/*
 * Stand-in for com.google.android.gms.iid.InstanceIDListenerService (Google Play services, not
 * served by any registry). A plain Service: a started intent with the instance-id action
 * (com.google.android.gms.iid.InstanceID) means the token must be refreshed, and onTokenRefresh
 * is called on the main thread.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hears token refreshes; subclasses fetch and send the new token in onTokenRefresh.
 */
public class InstanceIDListenerService extends Service {

    private static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
