/*
 * Binds the shared update flow in BaseUpdater to the articles endpoint. It sends the request
 * through ServerHelper, persists responses with PersistArticlesResponseTask, and reports the
 * articles URL so BaseUpdater can clear its cached ETag.
 */
package com.zaltafen.pmx_client.updaters;

import android.util.Log;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.Article;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistArticlesResponseTask;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

import java.util.List;

public class ArticlesUpdater extends BaseUpdater<List<Article>> {

    private static final String LOG_TAG = ArticlesUpdater.class.getSimpleName();

    public ArticlesUpdater(UpdateListener<List<Article>> updateListener) {
        super(updateListener);
    }

    @Override
    protected void sendRequest() {
        try {
            // If the API is not initialized, the exception is only logged, no request is sent, and
            // no listener callback follows from this call.
            ServerHelper.sendArticlesRequest(this);
        } catch (ApiNotInitializedException e) {
            Log.e(LOG_TAG, ":: sendRequest ::", e);
        }
    }

    @Override
    protected BasePersistJsonResponseTask<List<Article>> getPersistResponseTask() {
        return new PersistArticlesResponseTask(this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        try {
            return ServerUrlHolder.getArticlesUrl();
        } catch (ApiNotInitializedException e) {
            Log.e(LOG_TAG,  ":: getRequestUrl ::", e);
            // The API exception is turned into InstantiationException, the only checked exception
            // the base contract allows; BaseUpdater.tryRemoveETag catches it and skips the ETag
            // removal.
            throw new InstantiationException();
        }
    }
}
