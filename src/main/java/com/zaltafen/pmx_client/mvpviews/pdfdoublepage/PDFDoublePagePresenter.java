/*
 * Presenter for a two-page spread that holds the left and right Page and reacts to Otto bus
 * events. It registers on the bus after super.attachView and unregisters after super.detachView,
 * and each handler that touches the view checks isViewAttached first. A download or re-encryption
 * event for either page leads to an attempt to add the PDF reader view. A bitmap event for the
 * left page's file shows that view and adds hotzones, and thumbnail events refresh the placeholder
 * once both thumbnails are on disk.
 */
package com.zaltafen.pmx_client.mvpviews.pdfdoublepage;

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

public class PDFDoublePagePresenter extends PDFBasePagePresenter<PDFDoublePageView> {

	/**
	 * Never null when built by PDFDoublePageFragment, which checks both pages; every method here
	 * dereferences them without checks.
	 */
	private Page mLeftPage;
	private Page mRightPage;

	public PDFDoublePagePresenter(Page leftPage, Page rightPage) {
		mLeftPage = leftPage;
		mRightPage = rightPage;
	}

	@Override
	public void attachView(PDFDoublePageView mvpView) {
		super.attachView(mvpView);
		tryRegisterEventBus();
	}

	@Override
	protected long getEditionId() {
		// The spread reports the left page's edition; the right page's edition is not read.
		return mLeftPage.getEditionId();
	}

	@Override
	protected void initPlaceholderViews() {
		setPlaceHolderImageIfAllowed();
	}

	private void setPlaceHolderImageIfAllowed() {
		if (isViewAttached()) {
			// Thumbnail paths are passed left first, then right.
			getView().setPlaceHolderImage(mLeftPage.getThumbnailPath(), mRightPage.getThumbnailPath());
		}
	}

	@Override
	protected boolean hasPageResourceOnDisk() {
		// True only when both files are on disk; with one page downloaded this is still false.
		return mLeftPage.hasResourceOnDisk() && mRightPage.hasResourceOnDisk();
	}

	@Override
	public void addHotzonesContainer(PDFDoublePageView view) {
		// The hotzone area spans two pages: the width is the left page's width doubled and the
		// height is the left page's height. For example, a left page of 800 by 1200 gives 1600 by
		// 1200. The right page's size is not read.
		view.addDoublePageHotzonesContainer(mLeftPage.mId, mRightPage.mId, new Dimension(mLeftPage.mWidth * 2, mLeftPage.mHeight));
	}

	@Override
	protected void loadPageViewAsync() {
		if (isViewAttached()) {
			tryAddPDFReaderViewAsync();
		}
	}

	private void tryAddPDFReaderViewAsync() {
		try {
			// Left path first, then right, the same order in which
			// PDFDoublePageFragment.getPDFPageAdapter reads resourcePaths.
			getView().addPDFReaderViewAsync(mLeftPage.getPageFilePath(), mRightPage.getPageFilePath());
		} catch (Exception e) {
			//skip this exception
		}
	}

	@Override
	protected void downloadCurrentPageAsync() {
		DownloadManager downloadManager = DownloadManager.getInstance();
		// Each page gets its own request through the shared DownloadManager instance.
		downloadManager.handleDownloadSeparatePageAsync(mLeftPage);
		downloadManager.handleDownloadSeparatePageAsync(mRightPage);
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
		// Only the left page's path is compared, so a bitmap event carrying the right page's path
		// does nothing here.
		if (shouldShowPDFReaderView(event.mPDFFilePath)) {
			showPDFReaderViewIfAllowed();
			addHotzonesContainerIfAllowed();
		}
	}

	private boolean shouldShowPDFReaderView(String pdfPageFilePath) {
		// TextUtils.equals is null-safe and returns true when both paths are null.
		return TextUtils.equals(mLeftPage.getPageFilePath(), pdfPageFilePath);
	}

	@Subscribe
	public void onPageDownloaded(PageDownloadedEvent event) {
		if (shouldTryAddPDFReaderView(event.getFileId())) {
			tryAddPDFReaderViewAsync();
		}
	}

	private boolean shouldTryAddPDFReaderView(long downloadedFileId) {
		// The check skips the attempt once a reader view is added, so the second page's event does
		// not add it again. For example, with left id 10 and right id 11: an event with id 11 and
		// no reader view yet triggers an attempt; a later event with id 10 after the view is added
		// is skipped.
		return isViewAttached() && !getView().isPDFReaderViewAdded() && (downloadedFileId == mLeftPage.mId || downloadedFileId == mRightPage.mId);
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
		// The event id must match either page and both thumbnails must be on disk. A thumbnail
		// event that arrives while the other page's thumbnail is still missing is ignored, and the
		// placeholder is set only once both exist.
		return isViewAttached() && (event.getFileId() == mLeftPage.mId || event.getFileId() == mRightPage.mId) && mLeftPage.hasThumbnailOnDisk() && mRightPage.hasThumbnailOnDisk();
	}

	@Subscribe
	public void onDownloadCurrentPage(DownloadCurrentPageEvent event) {
		downloadCurrentPageIfAllowed();
	}

	@Subscribe
	public void onNetworkChanged(NetworkChangedEvent event) {
		initViewsDependingOnDownloadStateAsync();
	}

	@Subscribe
	public void onReaderViewZoomOut(ReaderViewZoomOutEvent event) {
		if (isViewAttached()) {
			getView().zoomOutReaderView();
		}
	}
}
