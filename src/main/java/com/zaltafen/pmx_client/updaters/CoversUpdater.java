/*
 * Fetches covers for a CategorySelection from the covers URL that the selection holds, and
 * persists them with PersistCoversResponseTask. The same URL is also used as the ETag cache key.
 */
package com.zaltafen.pmx_client.updaters;

import android.text.TextUtils;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistCoversResponseTask;
import com.zaltafen.pmx_client.utils.ServerHelper;

public class CoversUpdater extends BaseUpdater<CoversContainer> {

    /**
     * Protected so that NextCoversUpdater can read the next-page URL from the same selection.
     */
    protected CategorySelection mCategorySelection;

    public CoversUpdater(CategorySelection categorySelection,
                         UpdateListener coversCoversUpdateListener) {
        super(coversCoversUpdateListener);
        mCategorySelection = categorySelection;
    }

    @Override
    protected void sendRequest() {
        String coversUrl = mCategorySelection.getCoversUrl();

        // When the covers URL is null or empty, no request is sent, so the status stays RUNNING
        // and the listener gets no callback.
        if (!TextUtils.isEmpty(coversUrl)) {
            ServerHelper.sendSimpleGetRequest(coversUrl, this);
        }
    }

    @Override
    protected BasePersistJsonResponseTask<CoversContainer> getPersistResponseTask() {
        return new PersistCoversResponseTask(mCategorySelection, this);
    }

    @Override
    protected String getRequestUrl() throws InstantiationException {
        // Returns the same URL that sendRequest used, so ETag removal targets the request that was
        // actually made.
        return mCategorySelection.getCoversUrl();
    }
}
