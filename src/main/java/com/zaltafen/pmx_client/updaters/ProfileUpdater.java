/*
 * Requests the profile through ServerHelper and persists it with PersistProfileResponseTask. For
 * ETag removal it uses the base server URL, not a profile-specific URL.
 */
package com.zaltafen.pmx_client.updaters;

import android.util.Log;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistProfileResponseTask;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;

public class ProfileUpdater extends BaseUpdater<Profile> {

    private static final String LOG_TAG = ProfileUpdater.class.getSimpleName();

    public ProfileUpdater(UpdateListener listener) {
        super(listener);
    }

    @Override
    protected void sendRequest() {
        // No exception is caught here, unlike the other updaters' sendRequest methods.
        ServerHelper.sendProfileRequest(this);
    }

    @Override
    protected BasePersistJsonResponseTask<Profile> getPersistResponseTask() {
        return new PersistProfileResponseTask(this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        // Never actually throws, because the helper below turns every BaseServerUrlException into
        // a returned value.
        return tryGetBaseServerUrl();
    }

    private static String tryGetBaseServerUrl() {
        try {
            return ServerUrlHolder.getBaseServerUrl();
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            // Returns an empty string so that tryRemoveETag in BaseUpdater still gets a value
            // instead of an exception.
            return "";
        }
    }

}
