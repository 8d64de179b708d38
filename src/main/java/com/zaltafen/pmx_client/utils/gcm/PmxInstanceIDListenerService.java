/*
 * When the instance ID token is refreshed, starts GcmRegistrationIntentService so a new token is
 * fetched and posted to the server.
 */
package com.zaltafen.pmx_client.utils.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class PmxInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, GcmRegistrationIntentService.class);
        startService(intent);
    }
}
