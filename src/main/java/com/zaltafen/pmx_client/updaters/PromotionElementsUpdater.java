/*
 * Binds the BaseUpdater flow to the promotions endpoint. It sends the request through
 * ServerHelper, persists the container with PersistPromotionElementsResponseTask, and supplies the
 * promotion URL as the ETag key.
 */
package com.zaltafen.pmx_client.updaters;

import android.util.Log;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.promotion.PromotionsContainer;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistPromotionElementsResponseTask;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;

public class PromotionElementsUpdater extends BaseUpdater<PromotionsContainer>{

    private static final String LOG_TAG = PromotionElementsUpdater.class.getSimpleName();

    public PromotionElementsUpdater(UpdateListener updateListener) {
        super(updateListener);
    }

    @Override
    protected void sendRequest() {
        try {
            // If the API is not initialized, the failure is logged and no request goes out, so no
            // listener callback follows from this call.
            ServerHelper.sendPromotionRequest(this);
        } catch (ApiNotInitializedException e) {
            Log.e(LOG_TAG, ":: sendRequest ::", e);
        }
    }

    @Override
    protected BasePersistJsonResponseTask<PromotionsContainer> getPersistResponseTask() {
        return new PersistPromotionElementsResponseTask(this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        try {
            return ServerUrlHolder.getPromotionUrl();
        } catch (ApiNotInitializedException e) {
            Log.e(LOG_TAG, ":: getRequestUrl ::", e);
            // The API exception becomes InstantiationException, which BaseUpdater catches when it
            // tries to remove the ETag.
            throw new InstantiationException();
        }
    }
}
