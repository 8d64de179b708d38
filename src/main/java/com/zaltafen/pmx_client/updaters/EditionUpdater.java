/*
 * Updates a single edition from its JSON URL. The URL, edition id and metadata are held in fields
 * that can be set after construction. PersistEditionJsonTask reads the id and metadata when a
 * response arrives, so these must be set before that happens.
 */
package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.EditionMetaData;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistEditionJsonTask;
import com.zaltafen.pmx_client.utils.ServerHelper;

public class EditionUpdater extends BaseUpdater<Edition> {

    private String mEditionsJsonUrl;
    /**
     * Defaults to 0 if setEditionId is never called, and that value is passed to the persist task
     * as-is.
     */
    private long mEditionId;
    private EditionMetaData mEditionMetaData;

    /**
     * No listener is set here; callers attach one with setUpdateListener and must set the edition
     * URL before calling requestUpdate.
     */
    public EditionUpdater(){
        super(null);
    }

    public EditionUpdater(String editionsJsonUrl, UpdateListener<Edition> editionUpdateListener) {
        super(editionUpdateListener);
        mEditionsJsonUrl = editionsJsonUrl;
    }

    @Override
    protected void sendRequest() {

        // If ServerHelper reports a request already running for this URL, nothing is sent and this
        // updater gets no callback from this call.
        if(!ServerHelper.isEditionJsonRequestRunning(getEditionsJsonUrl())) {
            ServerHelper.sendEditionJsonRequest(getEditionsJsonUrl(), this);
        }
    }

    @Override
    protected BasePersistJsonResponseTask<Edition> getPersistResponseTask() {
        // The id and metadata are read at response time, not request time, so later calls to the
        // setters affect a response that is still pending.
        PersistEditionJsonTask persistEditionJsonTask = new PersistEditionJsonTask(mEditionId,
                this);
        persistEditionJsonTask.setEditionMetaData(mEditionMetaData);

        return persistEditionJsonTask;
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        return getEditionsJsonUrl();
    }

    public void setEditionsJsonUrl(String editionsJsonUrl) {
        mEditionsJsonUrl = editionsJsonUrl;
    }

    public String getEditionsJsonUrl() {
        return mEditionsJsonUrl;
    }

    public void setEditionId(long id) {
        mEditionId = id;
    }

    public void setEditionMetaData(EditionMetaData editionMetaData) {
        mEditionMetaData = editionMetaData;
    }

    @Override
    public void cancel() {
        super.cancel();
    }
}
