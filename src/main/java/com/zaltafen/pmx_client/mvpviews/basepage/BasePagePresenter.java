/*
 * Drives a page view through its download state. attachView sets up placeholders and checks on a
 * background task whether the page is on disk. It then picks which of the no-internet hint,
 * download button or progress view to show, and colours the hints against the reader background.
 * Subclasses supply the page-specific steps through the abstract hooks. Downloads start only for
 * an attached, visible page with storage permission, and a GeneralSecurityException on load
 * re-encrypts the edition in the background, then reloads.
 */
package com.zaltafen.pmx_client.mvpviews.basepage;

import android.graphics.Color;
import android.os.AsyncTask;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBasePresenter;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.EncryptionHelper;

import java.security.GeneralSecurityException;

public abstract class BasePagePresenter<PageView extends BasePageView> extends MvpPmxBasePresenter<PageView> {
    protected abstract void initPlaceholderViews();

    protected abstract boolean hasPageResourceOnDisk();


    protected abstract void downloadCurrentPageAsync();

    protected abstract void loadPageViewAsync();

    protected abstract long getEditionId();

    public abstract void addHotzonesContainer(PageView pageView);

    @Override
    public void attachView(PageView pageView) {
        // The view must be attached first, because initHintTextColor calls getView without
        // checking.
        super.attachView(pageView);
        initPlaceholderViews();
        initViewsDependingOnDownloadStateAsync();
        initHintTextColor();
    }

    protected void initViewsDependingOnDownloadStateAsync() {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... aVoid) {
                return hasPageResourceOnDisk();
            }

            @Override
            protected void onPostExecute(Boolean hasPageOnDisk) {
                // onPostExecute runs on the UI thread, possibly after the view has detached; the
                // guard drops the result then.
                handleVisibilityOfViewsDependingOnDownloadStateIfAllowed(hasPageOnDisk);
            }
        });
    }

    private void handleVisibilityOfViewsDependingOnDownloadStateIfAllowed(boolean hasPageOnDisk) {
        if (isViewAttached()) {
            handleVisibilityOfViewsDependingOnDownloadState(hasPageOnDisk);
        }
    }

    /**
     * Cases in order: offline with no file shows the no-internet hint. Online but not on Wi-Fi,
     * with Wi-Fi-only downloads and no file, shows the download button. Online with no file
     * otherwise shows progress. With the file on disk, only the progress view is hidden. Example:
     * network up, not on Wi-Fi, Wi-Fi-only off, no file falls to the third case.
     */
    private void handleVisibilityOfViewsDependingOnDownloadState(boolean hasPageOnDisk) {
        BasePageView pageView = getView();
        boolean isNetworkAvailable = NetworkHelper.isNetworkAvailable();

        if ((!isNetworkAvailable && !hasPageOnDisk)) {
            pageView.showNoInternetHint();
            pageView.hideDownloadProgressView();
        } else if (isNetworkAvailable && !NetworkHelper.isConnectedToWifi()
                && PreferencesHelper.isDownloadOnlyViaWifi() && !hasPageOnDisk) {
            pageView.showDownloadPageButtonLayout();
            pageView.hideDownloadProgressView();
        } else if (isNetworkAvailable && !hasPageOnDisk) {
            pageView.hideNoInternetHint();
            pageView.hideDownloadPageButtonLayout();
            pageView.showDownloadProgressView();
        } else {
            pageView.hideDownloadProgressView();
        }
    }

    private void initHintTextColor() {
        int backgroundColor = PreferencesHelper.getReaderBackgroundColor();
        // A black background gives white hints; any other colour, dark greys included, gives
        // black.
        int color = backgroundColor == Color.BLACK ? Color.WHITE : Color.BLACK;
        getView().setHintTextColor(color);
    }

    protected void handleOpenedVideoViewsIfAllowed() {
        if (isViewAttached()) {
            getView().handleRemoveAllVideoViews();
        }
    }

    protected void handleClickDownloadPageButton(PageView pageView) {
        pageView.animateProgressViewIn();
        pageView.animateDownloadPageButtonLayoutOut();
    }

    protected void addHotzonesContainerIfAllowed() {
        if (isViewAttached() && !getView().isHotzonesContainerAdded()) {
            addHotzonesContainer(getView());
        }
    }

    protected void downloadCurrentPageIfAllowed() {
        // Pages the user is not looking at never start a download from here.
        if (isViewAttached() && getView().isVisibleToUser()) {
            downloadCurrentPageIdPermissionGranted(getView());
        }
    }

    private void downloadCurrentPageIdPermissionGranted(PageView pageView) {
        // The download starts before the button animates out; without permission neither happens
        // and a toast is shown.
        if (pageView.isWriteExternalStoragePermissionGranted()) {
            downloadCurrentPageAsync();
            handleClickDownloadPageButton(getView());
        } else {
            getView().toastLong(R.string.toast_storage_permission_denied);
        }
    }

    public void tryReEncryptEditionIfNeededAsync(Throwable e) {
        // Other throwables are ignored, so only security failures trigger re-encryption.
        if (e instanceof GeneralSecurityException) {
            tryReEncryptEditionIfNeededAsync();
        }
    }

    private void tryReEncryptEditionIfNeededAsync() {
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the UI thread with the edition id the subclass supplies.
                EncryptionHelper.tryReEncryptEditionIfNeeded(getEditionId());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The page reloads once the background work ends, whether or not anything was
                // re-encrypted.
                loadPageViewAsync();
            }
        });
    }
}
