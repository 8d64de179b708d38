/*
 * Binds the BaseUpdater flow to the sections endpoint. It builds the request from its own
 * getRequestUrl, so the same URL serves both the plain GET and the ETag key, and it persists the
 * section list with PersistSectionsResponseTask.
 */
package com.zaltafen.pmx_client.updaters;

import android.util.Log;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.Section;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistSectionsResponseTask;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

import java.util.List;

public class SectionsUpdater extends BaseUpdater<List<Section>> {

    private static final String LOG_TAG = SectionsUpdater.class.getSimpleName();

    public SectionsUpdater(UpdateListener<List<Section>> sectionsUpdateListener) {
        super(sectionsUpdateListener);
    }

    @Override
    protected void sendRequest() {
        try {
            // Taking the URL from getRequestUrl keeps the request and the ETag removal on the same
            // key.
            String requestUrl = getRequestUrl();
            ServerHelper.sendSimpleGetRequest(requestUrl, this);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: sendRequest ::", e);
        }
    }

    @Override
    protected BasePersistJsonResponseTask<List<Section>> getPersistResponseTask() {
        return new PersistSectionsResponseTask(this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        try {
            return ServerUrlHolder.getSectionsUrl();
        } catch (ApiNotInitializedException e) {
            Log.e(LOG_TAG,  ":: getRequestUrl ::", e);
            throw new InstantiationException();
        }
    }
}
