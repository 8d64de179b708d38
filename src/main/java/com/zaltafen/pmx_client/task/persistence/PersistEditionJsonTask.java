/*
 * Parses an edition for a known edition id, links every page and widget back to that edition, and
 * stores pages and edition together in one database transaction. setEditionMetaData must be called
 * before the task runs, since parseJson reads the text-mode flag from it; without it the parse
 * throws and the task yields null. A page storage failure is rethrown so that it aborts the
 * transaction and reaches the base task's error handling.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.zaltafen.pmx_client.callables.persistence.PersistPagesCallable;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.EditionMetaData;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.Reader;
import java.util.List;

public class PersistEditionJsonTask extends BasePersistJsonResponseTask<Edition> {
    /**
     * Comes from the caller and replaces any id in the parsed edition. Pages and widgets then copy
     * it.
     */
    private long mEditionId;

    /**
     * Held so that cancel() can reach page storage already under way. It is null until persistence
     * starts.
     */
    private PersistPagesCallable mPersistPagesCallable;
    private EditionMetaData mEditionMetaData;

    public PersistEditionJsonTask(final long editionId, final TaskListener<Edition> taskListener) {
        super(taskListener);
        mEditionId = editionId;
    }

    @Override
    protected Edition parseJson(final Reader reader) throws Exception {
        final Edition edition = GsonHelper.parseEditionFromReader(reader);
        edition.mId = mEditionId;
        edition.mIsTextModeEnabled = mEditionMetaData.mIsTextModeEnabled;
        setEditionToPagesAndWidgets(edition);
        return edition;
    }

    private void setEditionToPagesAndWidgets(final Edition edition) {
        final List<Page> pages = edition.getPages();
        // mIndex records the page's position in the parsed list, starting at 0, so the third page
        // gets 2.
        for (int i = 0, pagesSize = pages.size(); i < pagesSize; i++) {
            final Page page = pages.get(i);
            page.setEditionId(edition.mId);
            page.setIsPdfSupported(edition.isPdfSupported());
            page.mIndex = i;
            setWidgetToPage(edition, page);
        }
    }

    private void setWidgetToPage(final Edition edition, final Page page) {
        for (final Widget widget : page.getWidgets()) {
            // Widgets take the id already on their page; this method does not assign page ids.
            widget.setPageId(page.mId);
            widget.setEditionId(edition.mId);
        }
    }

    @Override
    protected void persistJson(final Edition edition) {
        SQLiteDatabase database = DatabaseAdapter.getInstance().getWriteableDatabase();
        // Pages and edition are written in one transaction. A page failure, like an exception from
        // createOrUpdateEditionWithCurrentPage, rolls the transaction back and fails the task.
        database.beginTransaction();
        try {
            tryPersistPages(edition);
            DatabaseHelper.createOrUpdateEditionWithCurrentPage(edition);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private void tryPersistPages(final Edition edition) {
        try {
            mPersistPagesCallable = new PersistPagesCallable(edition.getPages(), edition.mId);
            mPersistPagesCallable.call();
        } catch (Exception exception) {
            logException(":: tryPersistPages ::", exception);
            // Wrapped in an unchecked exception so it leaves persistJson without
            // setTransactionSuccessful, which rolls the transaction back. The base task then
            // catches and records it.
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void cancel() {
        // Sets the skip flag and cancels the AsyncTask, then also stops page storage if it has
        // started.
        super.cancel();
        if (mPersistPagesCallable != null) {
            mPersistPagesCallable.cancel();
        }
    }

    public void setEditionMetaData(final EditionMetaData editionMetaData) {
        mEditionMetaData = editionMetaData;
    }
}
