/*
 * Opens an edition's cover for reading, and fetches the cover from the server when the local
 * database lookup fails. A lookup by edition id either yields a stored cover, which must pass a
 * network-or-downloaded-file check, or falls back to a server request whose response is parsed,
 * stored and then opened. The actual opening goes through a fresh StorageLimitHandler, whose
 * callbacks are passed on to the Listener to launch the reader, show the storage-limit dialog or
 * open settings. A progress dialog is shown before the server request and dismissed after the
 * cover is stored or on any failure. The Listener may be null, and each forwarding helper checks
 * for that.
 */
package com.zaltafen.pmx_client.listener;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.CompoundButton;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.StorageLimitHandler;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;

public class OpenCoverHelper {

    private static final String LOG_TAG = OpenCoverHelper.class.getSimpleName();
    private Listener mListener;

    /**
     * Handed to every StorageLimitHandler this class creates, so it must be set before an open
     * starts to have any effect on it.
     */
    private AutomaticInvokerTaskListener<Void> mEditionDeletedListener;

    public OpenCoverHelper(Listener listener) {
        mListener = listener;
    }

    public void setEditionDeletedListener(AutomaticInvokerTaskListener<Void> editionDeletedListener) {
        mEditionDeletedListener = editionDeletedListener;
    }

    /**
     * Entry point when only the edition id is known; the result arrives later through the database
     * callback, not on return.
     */
    public void handleOpenCoverIfNetworkAsync(final long editionId) {
        AsyncDatabaseHelper.getCover(editionId, new AutomaticInvokerTaskListener<Cover>() {
            @Override
            public void onTaskFinished(Cover cover) {
                handleOpenCoverIfNetwork(cover);
            }

            @Override
            public void onTaskFailed(Exception e) {
                // Any failed database lookup takes the server path, as if the cover were not
                // stored locally.
                trySendCoverRequestIfNetwork(editionId);
            }
        });
    }

    /**
     * Refuses to open only when there is no network and no edition file exists at the edition's
     * path; either one is enough to go on.
     */
    public void handleOpenCoverIfNetwork(Cover cover) {
        if (!NetworkHelper.isNetworkAvailable() &&
                !FileHelper.isExisting(FileHelper.getPathToEdition(cover.mEditionId))) {
            Toaster.toastLong(R.string.toast_no_internet_connection);
        }
        else {
            handleOpenCover(cover);
        }
    }

    /**
     * A new StorageLimitHandler is built per open, so its listener holds exactly this cover.
     */
    private void handleOpenCover(final Cover cover) {
        StorageLimitHandler storageLimitHandler = new StorageLimitHandler(createStorageLimitHandlerListener(cover));
        storageLimitHandler.setEditionDeletedListener(mEditionDeletedListener);
        storageLimitHandler.handleOpenCover(cover);
    }

    private StorageLimitHandler.Listener createStorageLimitHandlerListener(final Cover cover) {
        return new StorageLimitHandler.Listener() {
            @Override
            public void onOpenCoverAllowed() {
                openCover(cover);
            }

            @Override
            public void onShowStorageLimitReachedDialog(
                    DialogInterface.OnClickListener onClickListener,
                    CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {

                invokeShowStorageLimitReachedDialog(onClickListener, onCheckedChangeListener);
            }

            @Override
            public void onLaunchSettings() {
                invokeLaunchSettings();
            }
        };
    }

    /**
     * The not-new update is started without waiting for it, so the reader may launch before the
     * database write finishes.
     */
    private void openCover(Cover cover) {
        AsyncDatabaseHelper.updateCoverNotNew(cover);
        invokeLaunchReader(cover);
    }

    private void invokeLaunchReader(Cover cover) {
        if (mListener != null) {
            mListener.onLaunchReader(cover);
        }
    }

    private void invokeShowStorageLimitReachedDialog(
            DialogInterface.OnClickListener onClickListener,
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {

        if (mListener != null) {
            mListener.onShowStorageLimitReachedDialog(onClickListener, onCheckedChangeListener);
        }
    }

    private void invokeLaunchSettings() {
        if (mListener != null) {
            mListener.onLaunchSettings();
        }
    }

    private void trySendCoverRequestIfNetwork(long editionId) {
        if (NetworkHelper.isNetworkAvailable()) {
            trySendCoverRequest(editionId);
        }
        else {
            Toaster.toastLong(R.string.toast_no_internet_connection);
        }
    }

    /**
     * An uninitialized API goes to the same failure path as a failed response, so the host sees
     * onOpenFailed either way.
     */
    private void trySendCoverRequest(long editionId) {
        try {
            sendCoverRequest(editionId);
        } catch (ApiNotInitializedException e) {
            Log.e(LOG_TAG, ":: trySendCoverRequest ::", e);
            handleOpenFailed(e);
        }
    }

    /**
     * The progress dialog is shown before sending, so if ServerHelper throws, handleOpenFailed has
     * a dialog to dismiss.
     */
    private void sendCoverRequest(long editionId) throws ApiNotInitializedException {
        invokeShowProgressDialog();
        ServerHelper.sendCoverRequest(editionId, createCoverRequestListener());
    }

    private void invokeShowProgressDialog() {
        if (mListener != null) {
            mListener.onShowProgressDialog();
        }
    }

    private RequestListener<Reader> createCoverRequestListener() {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader result, int httpCode) {
                // The HTTP code is not checked; whatever body arrives is handed to the parser.
                tryHandleCoverResponse(result);
            }

            @Override
            public void onResponseFailed(Exception e) {
                Log.e(LOG_TAG, ":: onResponseFailed ::", e);
                handleOpenFailed(e);
            }
        };
    }

    /**
     * Catching every exception here turns a malformed or unparsable body into onOpenFailed instead
     * of an exception thrown out of the request callback.
     */
    private void tryHandleCoverResponse(Reader result) {
        try {
            handleCoverResponse(result);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandleCoverResponse ::", e);
            handleOpenFailed(e);
        }
    }

    private void handleCoverResponse(Reader result) throws Exception {
        final Cover cover = GsonHelper.parseCoverFromReader(result);
        // The URLs are set from the HAL links before saving, so the stored cover carries them.
        cover.initUrlsFromJsonHalLinks();
        persistCoverAsync(cover);
    }

    /**
     * Only success is handled here; once stored, the cover goes straight to handleOpenCover,
     * skipping the network-or-file check in handleOpenCoverIfNetwork.
     */
    private void persistCoverAsync(final Cover cover) {
        AsyncDatabaseHelper.createOrUpdateCover(cover, new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                invokeDismissProgressDialog();
                handleOpenCover(cover);
            }
        });
    }

    private void invokeDismissProgressDialog() {
        if (mListener != null) {
            mListener.onDismissProgressDialog();
        }
    }

    /**
     * The dismissal comes first, so the host reports the failure with no progress dialog still
     * showing.
     */
    private void handleOpenFailed(Exception e) {
        invokeDismissProgressDialog();
        invokeOpenFailed(e);
    }

    private void invokeOpenFailed(Exception e) {
        if (mListener != null) {
            mListener.onOpenFailed(e);
        }
    }

    /**
     * Callbacks the host implements; each one is called only when a listener was given.
     */
    public interface Listener {

        void onLaunchReader(Cover cover);

        void onShowStorageLimitReachedDialog(DialogInterface.OnClickListener onClickListener,
                                             CompoundButton.OnCheckedChangeListener onCheckedChangeListener);

        void onLaunchSettings();

        void onShowProgressDialog();

        void onDismissProgressDialog();

        void onOpenFailed(Exception e);
    }
}
