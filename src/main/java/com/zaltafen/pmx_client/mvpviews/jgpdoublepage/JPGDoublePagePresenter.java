/*
 * Drives the view of a two-page spread from a left and a right Page. While a view is attached, it
 * listens on the Otto event bus for selection, download, re-encryption, thumbnail, network and
 * zoom-out events. Events are acted on only when they concern either page of the spread. It tells
 * the view which two files to load, which two thumbnails to show and how large the combined
 * hotzone area is. Readiness is judged for the pair: the on-disk check needs both pages, and
 * downloads are requested for both.
 */
package com.zaltafen.pmx_client.mvpviews.jgpdoublepage;

import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.mvpviews.basejpgpage.JPGBasePagePresenter;
import com.zaltafen.pmx_client.utils.Dimension;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.ottoevents.DownloadCurrentPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.NetworkChangedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageFileReEncryptedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderViewZoomOutEvent;
import com.squareup.otto.Subscribe;

public class JPGDoublePagePresenter extends JPGBasePagePresenter<JPGDoublePageView> {

    /**
     * The left page alone supplies the spread's edition id, selection index and hotzone size.
     */
    private Page mLeftPage;
    private Page mRightPage;

    public JPGDoublePagePresenter(Page leftPage, Page rightPage) {
        mLeftPage = leftPage;
        mRightPage = rightPage;
    }

    // ===============================================================
    //  Bind/unbind view interface
    // ===============================================================


    @Override
    public void attachView(JPGDoublePageView view) {
        super.attachView(view);

        // Registration here is paired with unregistering in detachView, so the subscribers below
        // receive events only between attach and detach.
        tryRegisterEventBus();
    }


    @Override
    protected long getEditionId() {
        // The whole spread takes its edition from the left page; the right page's edition is not
        // consulted.
        return mLeftPage.getEditionId();
    }


    @Override
    protected void initPlaceholderViews() {
        setPlaceHolderImageIfAllowed();
    }


    private void setPlaceHolderImageIfAllowed() {
        if (isViewAttached()) {
            getView().setPlaceHolderImage(mLeftPage.getThumbnailPath(), mRightPage.getThumbnailPath());
        }
    }


    @Override
    protected boolean hasPageResourceOnDisk() {
        // Reports false if either page is missing, so a half-downloaded spread is treated as not
        // on disk.
        return mLeftPage.hasResourceOnDisk() && mRightPage.hasResourceOnDisk();
    }


    @Override
    public void addHotzonesContainer(JPGDoublePageView view) {
        // The hotzone area is twice the left page's width at its height; e.g. a left page of
        // 800x1200 gives 1600x1200. The right page's size is not used.
        view.addDoublePageHotzonesContainer(mLeftPage.mId, mRightPage.mId,
                new Dimension(mLeftPage.mWidth * 2, mLeftPage.mHeight));
    }


    @Override
    protected void loadPageViewAsync() {
        if (isViewAttached()) {
            getView().loadPageImageAsyncIfNeeded(
                    mLeftPage.getPageFilePath(), mRightPage.getPageFilePath());
        }
    }


    @Override
    protected void downloadCurrentPageAsync() {
        DownloadManager downloadManager = DownloadManager.getInstance();
        // Two independent download requests, one per page; each page's completion arrives as its
        // own PageDownloadedEvent.
        downloadManager.handleDownloadSeparatePageAsync(mLeftPage);
        downloadManager.handleDownloadSeparatePageAsync(mRightPage);
    }


    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);

        // Unregistered after the base detach, mirroring attachView's order.
        tryUnregisterEventBus();
    }


    // ===============================================================
    //  EventBus Methods
    // ===============================================================


    @Subscribe
    public void onPageSelected(PageSelectedEvent e) {
        loadPageViewAsyncWithDelayIfNeeded(e);
        // Runs for every selection event, whether or not it matches this spread.
        handleOpenedVideoViewsIfAllowed();
    }


    private void loadPageViewAsyncWithDelayIfNeeded(PageSelectedEvent e) {
        // Only the left page's index matches; with pages 4 and 5, selecting index 4 loads this
        // spread but selecting 5 does not.
        if (e.mPageIndex == mLeftPage.mIndex) {
            loadPageViewAsyncWithDelay();
        }
    }


    @Subscribe
    public void onPageDownloaded(PageDownloadedEvent e) {
        // Either page finishing triggers an immediate reload of the spread, so the view is asked
        // to load twice once both downloads have arrived.
        if (shouldInitPageImage(e.getFileId())) {
            loadPageViewAsync();
        }
    }


    private boolean shouldInitPageImage(long fileId) {
        return isViewAttached() && (fileId == mLeftPage.mId || fileId == mRightPage.mId);
    }


    @Subscribe
    public void onPageFileReEncrypted(PageFileReEncryptedEvent e) {
        if (shouldInitPageImage(e.mPageId)) {
            loadPageViewAsync();
        }
    }


    @Subscribe
    public void onPageThumbnailDownloadFinished(PageThumbnailDownloadFinishedEvent e) {
        if (shouldTrySetPlaceholderImage(e)) {
            setPlaceHolderImageIfAllowed();
        }
    }


    private boolean shouldTrySetPlaceholderImage(PageThumbnailDownloadFinishedEvent e) {
        // Fires only once both thumbnails are on disk, so the first of the pair to finish is
        // ignored and the second one sets both placeholders together.
        return isViewAttached() &&
                (e.getFileId() == mLeftPage.mId || e.getFileId() == mRightPage.mId) &&
                mLeftPage.hasThumbnailOnDisk() && mRightPage.hasThumbnailOnDisk();
    }


    @Subscribe
    public void onDownloadCurrentPage(DownloadCurrentPageEvent e) {
        downloadCurrentPageIfAllowed();
    }


    @Subscribe
    public void onNetworkChanged(NetworkChangedEvent e) {
        initViewsDependingOnDownloadStateAsync();
    }


    @Subscribe
    public void onReaderViewZoomOut(ReaderViewZoomOutEvent e) {
        if (isViewAttached()) {
            getView().zoomOutReaderView();
        }
    }

}
