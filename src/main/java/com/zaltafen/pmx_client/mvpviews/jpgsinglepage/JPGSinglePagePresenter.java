/*
 * Drives the view of a single page from one Page model. While a view is attached, it listens on
 * the Otto event bus and acts on events whose page id or index matches this page. Selection and
 * completed downloads schedule a delayed load. Re-encryption reloads at once. A finished thumbnail
 * sets the placeholder, and a network change re-checks the download state. Hotzones take the
 * page's own width and height.
 */
package com.zaltafen.pmx_client.mvpviews.jpgsinglepage;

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

public class JPGSinglePagePresenter extends JPGBasePagePresenter<JPGSinglePageView> {

    /**
     * Supplies every id, index, path and size this presenter passes to the view or matches against
     * events.
     */
    private Page mPage;

    public JPGSinglePagePresenter(Page page) {
        mPage = page;
    }

    // ===============================================================
    //  Bind/unbind view interface
    // ===============================================================


    @Override
    public void attachView(JPGSinglePageView view) {
        super.attachView(view);

        // Paired with unregistering in detachView, so the subscribers below receive events only
        // while a view is attached.
        tryRegisterEventBus();
    }


    @Override
    protected long getEditionId() {
        return mPage.getEditionId();
    }


    @Override
    protected void initPlaceholderViews() {
        setPlaceHolderImageIfAllowed();
    }


    private void setPlaceHolderImageIfAllowed() {
        if (isViewAttached()) {
            getView().setPlaceHolderImage(mPage.getThumbnailPath());
        }
    }


    @Override
    protected boolean hasPageResourceOnDisk() {
        // Decides through the base class whether the view loads from disk or waits for a download.
        return mPage.hasResourceOnDisk();
    }


    @Override
    public void addHotzonesContainer(JPGSinglePageView view) {
        // Unlike the spread, the hotzone area uses the page's own width and height unchanged.
        view.addSinglePageHotzonesContainer(mPage.mId, new Dimension(mPage.mWidth, mPage.mHeight));
    }


    @Override
    protected void loadPageViewAsync() {
        if (isViewAttached()) {
            getView().loadPageImageAsyncIfNeeded(mPage.getPageFilePath());
        }
    }


    @Override
    protected void downloadCurrentPageAsync() {
        DownloadManager.getInstance().handleDownloadSeparatePageAsync(mPage);
    }


    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);

        tryUnregisterEventBus();
    }


    // ===============================================================
    //  EventBus Methods
    // ===============================================================


    @Subscribe
    public void onPageSelected(PageSelectedEvent e) {
        loadPageViewAsyncWithDelayIfNeeded(e);
        // Runs on every selection event, even when another page was selected.
        handleOpenedVideoViewsIfAllowed();
    }


    private void loadPageViewAsyncWithDelayIfNeeded(PageSelectedEvent e) {
        // Loads only when the selected index is this page's index; other selections still reach
        // the video handling above.
        if (e.mPageIndex == mPage.mIndex) {
            loadPageViewAsyncWithDelay();
        }
    }


    @Subscribe
    public void onPageDownloaded(PageDownloadedEvent e) {
        if (shouldInitPageImage(e.getFileId())) {
            // A completed download goes through the delayed load, while a re-encrypted file
            // reloads immediately.
            loadPageViewAsyncWithDelay();
        }
    }


    private boolean shouldInitPageImage(long fileId) {
        // Requires an attached view, so events arriving after detach or before attach are ignored.
        return isViewAttached() && fileId == mPage.mId;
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
        // Needs only a matching id; the thumbnail being on disk is not checked here, unlike the
        // spread, which waits for both thumbnails.
        return isViewAttached() && e.getFileId() == mPage.mId;
    }


    @Subscribe
    public void onDownloadCurrentPage(DownloadCurrentPageEvent e) {
        downloadCurrentPageIfAllowed();
    }


    @Subscribe
    public void onNetworkChanged(NetworkChangedEvent e) {
        // A connectivity change re-evaluates the download-dependent views rather than reloading
        // the image directly.
        initViewsDependingOnDownloadStateAsync();
    }


    @Subscribe
    public void onReaderViewZoomOut(ReaderViewZoomOutEvent e) {
        if (isViewAttached()) {
            getView().zoomOutReaderView();
        }
    }

}
