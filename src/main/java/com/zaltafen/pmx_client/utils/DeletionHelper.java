package com.zaltafen.pmx_client.utils;

import android.util.Log;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.List;

/**
 * Deletes downloaded editions in the background: stops their running or queued downloads, removes
 * their folder and clears the edition JSON url stored on the cover, so the next opening loads the
 * edition afresh. Bookmarks are kept; they are removed only on their own.
 */
public class DeletionHelper {

    private static final String LOG_TAG = DeletionHelper.class.getSimpleName();

    /**
     * The covers list is read on the background thread, so it must not change until the listener
     * is called. Editions are deleted one by one, in list order.
     */
    public void deleteEditionsAsync(final List<Cover> covers, AutomaticInvokerTaskListener<Void> listener) {
        execute(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                for (Cover cover : covers) {
                    deleteEdition(cover.mEditionId);
                }
                return null;
            }
        });
    }

    /**
     * Used on logout: every edition folder is removed, also of editions whose download has only
     * started, and a running edition update is stopped.
     */
    public void deleteAndCancelAllDownloadedEditionsAsync(AutomaticInvokerTaskListener<Void> listener) {
        execute(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                // Checked first so no download manager is reached or created here. The updater is
                // stopped before any folder is removed.
                if (DownloadManager.isReady()) {
                    DownloadManager.getInstance().cancelEditionUpdaterIfRunning();
                }
                // Every entry of the editions folder is tried as an edition id; names that don't
                // parse are only logged.
                for (String folderName : FileHelper.getAllFilesWithSuffix(FileHelper.getEditionsFolderPath(), "")) {
                    tryDeleteEditionOfFolder(folderName);
                }
                return null;
            }
        });
    }

    /**
     * Brings the downloaded editions down to the limit chosen in the settings, deleting the least
     * recently opened ones first.
     */
    public void cancelOrDeleteAllLeastRecentlyOpenedEditionsOverLimitAsync(AutomaticInvokerTaskListener<Void> listener) {
        execute(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                // The over-limit covers are read once, before the first deletion.
                for (Cover cover : DatabaseHelper.getAllLeastRecentlyOpenedCoversOverLimit()) {
                    deleteEdition(cover.mEditionId);
                }
                return null;
            }
        });
    }

    /**
     * Runs on the calling thread. The download service stops the edition's downloads; a download
     * it cancels removes the folder again once its last file call returns.
     */
    public void deleteEdition(long editionId) {
        // Downloads are stopped before the folder goes, and the cover's url is cleared last.
        if (DownloadManager.isReady()) {
            DownloadManager.getInstance().handleDownloadForEditionDeletion(editionId);
        }
        FileHelper.deleteFile(FileHelper.getPathToEdition(editionId));
        DatabaseHelper.tryRemoveEditionJsonUrlFromCover(editionId);
    }

    /**
     * Names that are not edition ids, like the thumbnails folder, are skipped.
     */
    private void tryDeleteEditionOfFolder(String folderName) {
        try {
            // A folder named 1234, for example, deletes edition 1234.
            deleteEdition(Long.parseLong(folderName));
        } catch (NumberFormatException e) {
            Log.w(LOG_TAG, ":: tryDeleteEditionOfFolder :: " + folderName);
        }
    }

    private void execute(AutomaticInvokerTask<Void> task) {
        Utils.executeBackgroundTask(task, new Void[0]);
    }
}
