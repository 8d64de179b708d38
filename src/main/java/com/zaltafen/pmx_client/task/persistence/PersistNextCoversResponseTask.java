/*
 * Handles a further page of covers for the same category selection. The selection update and
 * relation building are inherited, and only the cover storage step is replaced with
 * PersistNextCoversCallable.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistNextCoversCallable;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.CoversContainer;

public class PersistNextCoversResponseTask extends PersistCoversResponseTask {

    private static final String LOG_TAG = PersistNextCoversResponseTask.class.getSimpleName();

    public PersistNextCoversResponseTask(CategorySelection categorySelection, TaskListener<CoversContainer> taskListener) {
        super(categorySelection, taskListener);
    }

    @Override
    protected void tryPersistCovers(CoversContainer coversContainer) {
        try {
            // As in the parent, a failure here is only logged, and the inherited empty cancel()
            // still applies.
            new PersistNextCoversCallable(coversContainer.getCovers(), mCategorySelection).call();
        } catch (Exception exception) {
            Log.e(LOG_TAG, ":: tryPersistNextCovers ::", exception);
        }
    }
}
