/*
 * Runs one file download as a cancellable task that yields no value. call() gets a fresh helper
 * from the subclass, returns at once if the task was already cancelled, checks the URL and then
 * has the helper write the file to the path the subclass supplies. The status moves to RUNNING and
 * then to FINISHED, unless cancel() set CANCELED in the meantime. cancel() also forwards to the
 * current helper so that a download in progress can stop. A retry counter is kept for callers, but
 * call() never reads it.
 */
package com.zaltafen.pmx_client.callables.download;

import android.webkit.URLUtil;

import com.zaltafen.pmx_client.enums.Status;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;

import java.net.MalformedURLException;

public abstract class DownloadCallable extends CancellableCallable<Void> {

    public static final String LOG_TAG = DownloadCallable.class.getSimpleName();

    public static final String SUFFIX_DOWNLOAD_IN_PROGESS = "_dip";

    private DownloadHelper mDownloadHelper;
    private Status mStatus;

    private int mRetryAmount;

    protected abstract DownloadHelper getDownloadHelper();

    public abstract String getDownloadUrl();

    protected abstract String getPathToFile() throws PageNotFoundException;

    public abstract long getEditionId();

    public abstract long getFileId();

    public abstract boolean hasResourceOnDisk();

    @Override
    public Void call() throws Exception {
        // The helper is taken before the cancel check so that a cancel() arriving during the
        // download can reach it; any helper given through setDownloadHelper is replaced here.
        mDownloadHelper = getDownloadHelper();

        // A cancel() made before call() leaves CANCELED in place, so nothing is downloaded.
        if (mStatus == Status.CANCELED) {
            return null;
        }
        mStatus = Status.RUNNING;

        downloadFile();

        handleStatusFinished();

        return null;
    }

    private void downloadFile() throws Exception {
        String downloadUrl = getDownloadUrl();
        // An invalid URL throws before getPathToFile is asked, and the status is left at RUNNING.
        if (!URLUtil.isValidUrl(downloadUrl)) {
            throw new MalformedURLException("file download url is not valid");
        }

        String pathToFile = getPathToFile();

        mDownloadHelper.downloadAndWriteFileOnDisk(downloadUrl, pathToFile);
    }

    private void handleStatusFinished() {
        // A cancel that lands during the download keeps CANCELED, so isCancelled() still reports
        // it afterwards.
        if (mStatus != Status.CANCELED) {
            mStatus = Status.FINISHED;
        }
    }

    public void setDownloadHelper(DownloadHelper downloadHelper) {
        mDownloadHelper = downloadHelper;
    }

    @Override
    public void cancel() {
        mStatus = Status.CANCELED;
        if (mDownloadHelper != null) {
            mDownloadHelper.cancel();
        }
    }

    public boolean isCancelled() {
        return mStatus == Status.CANCELED;
    }

    public boolean isRunning() {
        return mStatus == Status.RUNNING;
    }

    /**
     * The count only grows and is never reset here.
     */
    public void countRetry() {
        mRetryAmount++;
    }

    public int getRetryAmount() {
        return mRetryAmount;
    }
}
