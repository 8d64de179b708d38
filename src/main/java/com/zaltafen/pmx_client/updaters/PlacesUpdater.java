/*
 * Binds the BaseUpdater flow to the places endpoint. It sends the request through ServerHelper,
 * persists a PlacesContainer with PersistPlacesResponseTask, and supplies the places URL for ETag
 * removal.
 */
package com.zaltafen.pmx_client.updaters;

import android.util.Log;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.PlacesContainer;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistPlacesResponseTask;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

public class PlacesUpdater extends BaseUpdater<PlacesContainer> {

    private static final String LOG_TAG = PlacesUpdater.class.getSimpleName();

    public PlacesUpdater(UpdateListener updateListener) {
        super(updateListener);
    }

    @Override
    protected void sendRequest() {
        try {
            // When the API is not initialized, the exception is logged and nothing is sent, so the
            // listener receives no callback.
            ServerHelper.sendPlacesRequest(this);
        } catch (ApiNotInitializedException e) {
            Log.e(LOG_TAG, " :: sendPlacesRequest :: ", e);
        }
    }

    @Override
    protected BasePersistJsonResponseTask<PlacesContainer> getPersistResponseTask() {
        return new PersistPlacesResponseTask(this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        try {
            return ServerUrlHolder.getPlacesUrl();
        } catch (ApiNotInitializedException e) {
            Log.e(LOG_TAG, ":: getRequestUrl ::", e);
            // Turned into InstantiationException so that BaseUpdater.tryRemoveETag can catch it
            // and skip removing the ETag.
            throw new InstantiationException();
        }
    }
}
