/*
 * Fetches a GCM registration token for the sender ID held in string resources and posts it to the
 * server through Utils. As an IntentService, it runs the blocking token request on a worker
 * thread, and it never reads the incoming intent's contents.
 */
package com.zaltafen.pmx_client.utils.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Utils;

import java.io.IOException;

public class GcmRegistrationIntentService extends IntentService {
    private static final String LOG_TAG = GcmRegistrationIntentService.class.getSimpleName();

    public GcmRegistrationIntentService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Utils.postGCMRegistrationIdToServer(this, token);
        } catch (IOException e) {
            Log.e(LOG_TAG, " :: onHandleIntent :: ", e);
        }
    }
}
