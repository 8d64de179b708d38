/*
 * Loads the next page of covers for a CategorySelection. It reuses the selection field from
 * CoversUpdater but requests mNextCoversUrl, and persists the result with
 * PersistNextCoversResponseTask.
 */
package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistNextCoversResponseTask;
import com.zaltafen.pmx_client.utils.ServerHelper;

public class NextCoversUpdater extends CoversUpdater {

    public NextCoversUpdater(CategorySelection categorySelection, UpdateListener listener) {
        super(categorySelection, listener);
    }

    @Override
    protected void sendRequest() {
        // Unlike CoversUpdater, the URL is not checked for being empty before the request is sent.
        ServerHelper.sendSimpleGetRequest(mCategorySelection.mNextCoversUrl, this);
    }

    @Override
    protected BasePersistJsonResponseTask<CoversContainer> getPersistResponseTask() {
        return new PersistNextCoversResponseTask(mCategorySelection, this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        // Matches the URL requested above, so a failure clears the ETag cached under the
        // next-covers URL.
        return mCategorySelection.mNextCoversUrl;
    }
}
