/*
 * Persists the pages of one edition. Each page gets the edition id and its list position, and its
 * widgets are synced through a nested PersistWidgetsCallable before the page row is written. Only
 * pages of this edition are candidates for deletion. A stored page survives only if its id and
 * both image URLs are unchanged.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;

import java.util.List;

public class PersistPagesCallable extends BasePersistDataCallable<Page> {

    private static final String LOG_TAG = PersistPagesCallable.class.getSimpleName();

    private long mEditionId;

    public PersistPagesCallable(List<Page> pages, long editionId) {
        super(pages);

        mEditionId = editionId;
    }

    @Override
    protected RuntimeExceptionDao<Page, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getPagesDao();
    }

    @Override
    protected void createOrUpdateData(Page page, int index) {
        // The index is the position in the loaded list, so the third page gets index 2.
        page.setEditionId(mEditionId);
        page.mIndex = index;

        // The widgets are synced before the page row is written, keyed by the page's id.
        tryPersistWidgets(page);

        super.createOrUpdateData(page);
    }

    private void tryPersistWidgets(Page page) {
        try {
            List<Widget> loadedWidgets = page.getWidgets();

            PersistWidgetsCallable callable = new PersistWidgetsCallable(loadedWidgets, page.mId);
            // The nested callable runs on this thread, inside the page batch; its failures are
            // only logged, and the page is still saved.
            callable.call();
        } catch (Exception ex) {
            Log.e(LOG_TAG, ":: tryPersistWidgets ::" + ex, ex);
        }
    }

    @Override
    protected void findOldDataObjectsAndDelete() {
        // Pages of other editions are never candidates for deletion.
        List<Page> pagesFromDatabase = DatabaseHelper.getPagesOfEdition(mEditionId);

        super.findOldDataObjectsAndDelete(pagesFromDatabase);
    }

    @Override
    protected boolean shouldKeepObjectFromDb(Page dbObj, Page loadedObj) {
        // A stored page whose JPG or PDF URL changed is deleted with its resources and then
        // written again, so stale files do not stay on disk.
        return super.shouldKeepObjectFromDb(dbObj, loadedObj) && TextUtils.equals(dbObj.mJpgUrl, loadedObj.mJpgUrl) && TextUtils.equals(dbObj.mPdfUrl, loadedObj.mPdfUrl);
    }
}
