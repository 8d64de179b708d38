/*
 * Presenter for one PDF page that keeps a single Page and responds to Otto bus events. It
 * registers on the bus after super.attachView and unregisters after super.detachView. A download
 * or re-encryption event for this page's id triggers an attempt to add the reader view. A bitmap
 * event whose path matches the page file shows that view and adds hotzones, and a thumbnail event
 * for this page refreshes the placeholder. Network-change and download-request events hand off to
 * base-class methods.
 */
package com.zaltafen.pmx_client.mvpviews.pdfsinglepage;

import android.text.TextUtils;

import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.mvpviews.basepdfpage.PDFBasePagePresenter;
import com.zaltafen.pmx_client.utils.Dimension;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.ottoevents.DownloadCurrentPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.NetworkChangedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PDFBitmapSetEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageFileReEncryptedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderViewZoomOutEvent;
import com.squareup.otto.Subscribe;

public class PDFSinglePagePresenter extends PDFBasePagePresenter<PDFSinglePageView> {

	/**
	 * Never null when built by PDFSinglePageFragment, which checks it; methods here dereference it
	 * without checks.
	 */
	private Page mPage;

	public PDFSinglePagePresenter(Page page) {
		mPage = page;
	}

	@Override
	public void attachView(PDFSinglePageView view) {
		super.attachView(view);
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
			// The view is only touched while attached, because thumbnail events can arrive after
			// detaching.
			getView().setPlaceHolderImage(mPage.getThumbnailPath());
		}
	}

	@Override
	protected boolean hasPageResourceOnDisk() {
		// A single page needs only its own file on disk.
		return mPage.hasResourceOnDisk();
	}

	@Override
	public void addHotzonesContainer(PDFSinglePageView view) {
		// The hotzone area uses the page's own width and height unchanged, unlike the double-page
		// presenter, which doubles the width.
		view.addSinglePageHotzonesContainer(mPage.mId, new Dimension(mPage.mWidth, mPage.mHeight));
	}

	@Override
	protected void loadPageViewAsync() {
		if (isViewAttached()) {
			tryAddPDFReaderViewAsync();
		}
	}

	private void tryAddPDFReaderViewAsync() {
		try {
			// Any exception from the view is swallowed. The reader view then stays unadded, so a
			// later download or re-encryption event for this page can try again.
			getView().addPDFReaderViewAsync(mPage.getPageFilePath());
		} catch (Exception e) {
			//skip this exception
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

	@Subscribe
	public void onPageSelected(PageSelectedEvent event) {
		handleOpenedVideoViewsIfAllowed();
	}

	@Subscribe
	public void onPDFBitmapSet(PDFBitmapSetEvent event) {
		if (shouldShowPDFReaderView(event.mPDFFilePath)) {
			showPDFReaderViewIfAllowed();
			addHotzonesContainerIfAllowed();
		}
	}

	private boolean shouldShowPDFReaderView(String pdfPageFilePath) {
		// TextUtils.equals is null-safe and returns true when both paths are null; events for
		// other pages' files are ignored.
		return TextUtils.equals(mPage.getPageFilePath(), pdfPageFilePath);
	}

	@Subscribe
	public void onPageDownloaded(PageDownloadedEvent event) {
		if (shouldTryAddPDFReaderView(event.getFileId())) {
			tryAddPDFReaderViewAsync();
		}
	}

	private boolean shouldTryAddPDFReaderView(long downloadedFileId) {
		// The check skips the attempt once a reader view exists, so repeated events for the same
		// id do not add it twice. Events with other pages' ids are ignored.
		return isViewAttached() && !getView().isPDFReaderViewAdded() && (downloadedFileId == mPage.mId);
	}

	@Subscribe
	public void onPageFileReEncrypted(PageFileReEncryptedEvent event) {
		if (shouldTryAddPDFReaderView(event.mPageId)) {
			tryAddPDFReaderViewAsync();
		}
	}

	@Subscribe
	public void onPageThumbnailDownloadFinished(PageThumbnailDownloadFinishedEvent event) {
		if (shouldTrySetPlaceholderImage(event)) {
			setPlaceHolderImageIfAllowed();
		}
	}

	private boolean shouldTrySetPlaceholderImage(PageThumbnailDownloadFinishedEvent event) {
		// Unlike the double-page version, this does not check that the thumbnail is on disk; a
		// matching id is enough.
		return isViewAttached() && event.getFileId() == mPage.mId;
	}

	@Subscribe
	public void onDownloadCurrentPage(DownloadCurrentPageEvent event) {
		downloadCurrentPageIfAllowed();
	}

	@Subscribe
	public void onNetworkChanged(NetworkChangedEvent event) {
		// A connectivity change re-runs the base class's download-state-dependent view setup.
		initViewsDependingOnDownloadStateAsync();
	}

	@Subscribe
	public void onReaderViewZoomOut(ReaderViewZoomOutEvent event) {
		// The zoom-out event can arrive while detached, so the view is checked first.
		if (isViewAttached()) {
			getView().zoomOutReaderView();
		}
	}
}
