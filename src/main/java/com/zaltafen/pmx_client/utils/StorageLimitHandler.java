package com.zaltafen.pmx_client.utils;

import android.content.DialogInterface;
import android.widget.CompoundButton;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.io.FileHelper;

/**
 * Keeps the downloaded editions within the limit chosen in the settings. Before an edition opens
 * (or when an edition opened from the reader closes) it checks the editions on disk; over the limit
 * it asks through the listener whether the least recently opened editions may be deleted, or
 * deletes them without asking once the user chose not to be asked again.
 */
public class StorageLimitHandler {

    private Listener mListener;
    private AutomaticInvokerTaskListener<Void> mEditionDeletedListener;

    public StorageLimitHandler(Listener listener) {
        mListener = listener;
    }

    public void setEditionDeletedListener(AutomaticInvokerTaskListener<Void> editionDeletedListener) {
        mEditionDeletedListener = editionDeletedListener;
    }

    /**
     * An edition already on disk always opens. A new one fits only while fewer editions than the
     * limit are stored, since its download adds one more.
     */
    public void handleOpenCover(Cover cover) {
        // Refreshed first so isDownloaded reflects the disk at this moment.
        cover.updateDownloadStatus();
        // The +1 makes room for the new download: 5 on disk with 5 to keep gives 1 to delete; 3 on
        // disk gives -1, so it opens.
        int editionsToDelete = FileHelper.getAmountOfEditionsOnDisk() - PreferencesHelper.getAmountOfEditionsToKeep() + 1;

        if (cover.isDownloaded() || editionsToDelete <= 0) {
            invokeOpenCoverAllowed();
        } else {
            handleStorageLimitReached(editionsToDelete);
        }
    }

    /**
     * The closed edition is stored already, so only editions past the limit are deleted.
     */
    public void handleCloseEditionOpenedFromReader() {
        // No +1 here: 6 on disk with 5 to keep gives 1.
        int editionsToDelete = FileHelper.getAmountOfEditionsOnDisk() - PreferencesHelper.getAmountOfEditionsToKeep();

        if (editionsToDelete <= 0) {
            invokeOpenCoverAllowed();
        } else {
            handleStorageLimitReached(editionsToDelete);
        }
    }

    private void handleStorageLimitReached(int editionsToDelete) {
        if (PreferencesHelper.shouldShowStorageLimitReachedDialog()) {
            invokeShowStorageLimitReachedDialog(editionsToDelete);
        } else {
            deleteLeastRecentlyOpenedEditionsAsync(editionsToDelete);
        }
    }

    /**
     * The positive button deletes and goes on, the negative one leads to the settings, and the
     * check box decides whether the dialog is shown next time.
     */
    private void invokeShowStorageLimitReachedDialog(final int editionsToDelete) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The count was taken when the dialog was built and is not worked out again on
                    // click.
                    deleteLeastRecentlyOpenedEditionsAsync(editionsToDelete);
                } else {
                    // Any button other than the positive one leads to the settings.
                    mListener.onLaunchSettings();
                }
            }
        };

        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A ticked box means don't ask again, so the stored flag is its inverse.
                PreferencesHelper.setShowStorageLimitReachedDialog(!isChecked);
            }
        };

        mListener.onShowStorageLimitReachedDialog(onClickListener, onCheckedChangeListener);
    }

    /**
     * The editions are deleted one after the other, least recently opened first; then the edition
     * deleted listener is told and the opening goes on.
     */
    private void deleteLeastRecentlyOpenedEditionsAsync(final int editionsToDelete) {
        AutomaticInvokerTask<Void> task = new AutomaticInvokerTask<Void>(new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                invokeEditionDeleted();
                // The opening goes on after a failed deletion too, and in both cases the edition
                // deleted listener is told first.
                invokeOpenCoverAllowed();
            }

            @Override
            public void onTaskFailed(Exception exception) {
                super.onTaskFailed(exception);
                invokeEditionDeleted();
                invokeOpenCoverAllowed();
            }
        }) {
            @Override
            protected Void doInBackground() throws Exception {
                deleteLeastRecentlyOpenedEditions(editionsToDelete);
                return null;
            }
        };
        Utils.executeBackgroundTask(task, new Void[0]);
    }

    private void deleteLeastRecentlyOpenedEditions(int editionsToDelete) throws CoverNotFoundException {
        DeletionHelper deletionHelper = new DeletionHelper();
        for (int i = 0; i < editionsToDelete; i++) {
            // The least recently opened cover is looked up anew each round, so this moves on only
            // while deleteEdition drops it from that lookup. A CoverNotFoundException stops the
            // remaining rounds.
            deletionHelper.deleteEdition(DatabaseHelper.getLeastRecentlyOpenedCover().mEditionId);
        }
    }

    private void invokeEditionDeleted() {
        if (mEditionDeletedListener != null) {
            // Null because the deletion task returns Void.
            mEditionDeletedListener.onTaskFinished(null);
        }
    }

    private void invokeOpenCoverAllowed() {
        mListener.onOpenCoverAllowed();
    }

    public interface Listener {
        void onOpenCoverAllowed();

        void onShowStorageLimitReachedDialog(DialogInterface.OnClickListener onClickListener,
                                             CompoundButton.OnCheckedChangeListener onCheckedChangeListener);

        void onLaunchSettings();
    }
}
