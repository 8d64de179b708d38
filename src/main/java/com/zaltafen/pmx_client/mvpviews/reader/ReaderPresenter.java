/*
 * Drives the reader screen for one edition. When a ReaderView attaches, it starts the free-reading
 * countdown and asks for storage permission before downloading the cover's edition. It also loads
 * the stored edition from the database and places the view pager on the initial page. Page indexes
 * and view-pager positions differ when two pages share one pager item, so every jump and selection
 * converts between them. Otto bus events drive the rest: zooming, hotzone taps that open widgets
 * by type, bookmarks, back presses that unwind a stack of recorded jumps, download progress,
 * purchases and edition re-parses. Asynchronous callbacks check isViewAttached before touching the
 * view, and detachView cancels pending delayed actions and the timer.
 */
package com.zaltafen.pmx_client.mvpviews.reader;

import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.CompoundButton;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.OpenCoverHelper;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Hotzone;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.widgetdata.SharedWidgetData;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.Place;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBasePresenter;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PermissionHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.RxHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.StorageLimitHandler;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.download.messengers.AutoReplyMessageListener;
import com.zaltafen.pmx_client.utils.inappbilling.PurchaseFailedEvent;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.location.LocationHelper;
import com.zaltafen.pmx_client.utils.ottoevents.AnimateSearchHotzoneEvent;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkAddedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ChangePaymentPageTitleEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CompleteEditionDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CompleteEditionDownloadStartedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadInitializedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionRequestFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzonesMissedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.JumpToPaymentPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.LaunchMediaPlayerEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PDFViewZoomedInEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PDFViewZoomedOutEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageDownloadedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PagesParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PressedBackEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationImageItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationPageItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationSearchItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderViewZoomOutEvent;
import com.zaltafen.pmx_client.utils.ottoevents.RefreshHotzonesEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SetWidgetIconEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SetWidgetIconInProgressEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToggleBookmarkEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToggleVideoViewEvent;
import com.zaltafen.pmx_client.utils.ottoevents.TransformPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UnregisterEventBusEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.VoucherCodeSuccessEvent;
import com.zaltafen.pmx_client.utils.ottoevents.WidgetDownloadedEvent;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;
import com.squareup.otto.Subscribe;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * mEdition stays null until the database load or an EditionParsedEvent supplies it, so several
 * handlers check it or mCover before acting.
 */
public class ReaderPresenter extends MvpPmxBasePresenter<ReaderView>
{
    private static final String LOG_TAG = "ReaderPresenter";

    /**
     * Parsed from the constructor's JSON. It is null when parsing failed, and then the download,
     * the edition load and the cover-dependent view setup are all skipped.
     */
    private Cover mCover;
    /**
     * Replaced as a whole each time an edition is loaded or re-parsed; page selections persist its
     * current page through the database.
     */
    private Edition mEdition;
    /**
     * Set when the reader was opened from a search hit. handleIfOpenedBySearch sets it back to
     * null after the first edition load, so it decides the initial page only once.
     */
    private SearchResult mSearchResult;
    /**
     * Holds page indexes, not view-pager positions, recorded before jumps made by link, search,
     * navigation or image taps. Back presses pop from it before the reader is closed.
     */
    private Stack<Integer> mPageJumpBackStack;
    /**
     * Compared with 2001 by isOpenedFromReader. That choice decides how the reader closes, whether
     * the pull-down position is initialised and which analytics key a payment-page view gets.
     */
    private int mRequestCode;
    /**
     * The page index requested by the caller; a negative value means none was given.
     */
    private int mIntentPageIndex;
    /**
     * The page id requested by the caller; a negative value means none. onPagesParsed resets it to
     * -1 once it has jumped to that page.
     */
    private long mIntentPageId;
    private DownloadManager mDownloadManager;
    /**
     * Holds the delayed actions started through executeWithDelay, so detachView can cancel them
     * all with clear().
     */
    private CompositeSubscription mCompositeSubscription;
    /**
     * Created in attachView only when free reading is enabled and time remains; otherwise it stays
     * null.
     */
    private CountDownTimer mFreeReadingTimer;
    /**
     * Captured once at construction. Together with the cover's single-page flag, it decides
     * whether one pager item shows one page or two.
     */
    private boolean mIsPortrait;
    /**
     * Last zoom scale above 1.0 reported by a TransformPageEvent. It is reset to 1.0 when a
     * different page is selected while zoomed.
     */
    private float mCurrentPageScale;

    /**
     * Only stores state and parses JSON; all view work waits for attachView. Both parsers swallow
     * failures, leaving mCover or mSearchResult null.
     */
    public ReaderPresenter(int requestCode, int pageIndex, long pageId, String coverJson, String searchResultJson)
    {
        mRequestCode = requestCode;
        mIntentPageIndex = pageIndex;
        mIntentPageId = pageId;
        mIsPortrait = Utils.isDeviceInPortrait();
        mPageJumpBackStack = new Stack<>();
        mDownloadManager = DownloadManager.getInstance();
        mCompositeSubscription = new CompositeSubscription();
        tryInitCover(coverJson);
        tryInitSearchResult(searchResultJson);
    }

    /**
     * Can also be called from outside after construction. A failed parse leaves any earlier cover
     * in place, because mCover is assigned only when parsing succeeds.
     */
    public void tryInitCover(String coverJson)
    {
        try
        {
            initCover(coverJson);
        }
        catch (Exception e)
        {
            // the cover stays null if the json cannot be parsed
        }
    }

    private void initCover(String coverJson) throws Exception
    {
        mCover = GsonHelper.parseCoverFromJson(coverJson);
    }

    /**
     * A missing or malformed search result is only logged. The reader then opens on the intent
     * page or the stored page instead.
     */
    private void tryInitSearchResult(String searchResultJson)
    {
        try
        {
            mSearchResult = GsonHelper.parseSearchResultFromJson(searchResultJson);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, ":: tryInitSearchResult ::", e);
        }
    }

    /**
     * Runs on every attach. After a detach, the timer is rebuilt from the persisted millis left
     * and the edition is reloaded from the database. With a null mCover, the permission prompt
     * still appears, but the download, view setup and edition load do nothing.
     */
    @Override
    public void attachView(ReaderView view)
    {
        super.attachView(view);
        initFreeReadingTimerIfNeeded();
        initViewsDependingOnCoverIfPossible(view);
        handleStartEditionDownload(view);
        loadEditionAsyncIfPossible();
        handleShowLockScreenViewIfNeeded();
    }

    /**
     * Starts counting only when the branding flag is on and the persisted remainder is positive. A
     * remainder of 0 is caught instead by handleShowLockScreenViewIfNeeded at the end of
     * attachView.
     */
    private void initFreeReadingTimerIfNeeded()
    {
        long millisLeft = PreferencesHelper.getFreeReadingMillisLeft();
        if (Branding.getBoolean("free_reading_enabled") && millisLeft > 0)
        {
            initFreeReadingTimer(millisLeft);
        }
    }

    /**
     * Ticks every 10 000 ms and writes the remaining millis to preferences on each tick. Reopening
     * the reader therefore resumes from the last saved remainder, not from the millis first passed
     * in.
     */
    private void initFreeReadingTimer(long millis)
    {
        mFreeReadingTimer = new CountDownTimer(millis, 10000L)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                PreferencesHelper.setFreeReadingMillisLeft(millisUntilFinished);
            }

            @Override
            public void onFinish()
            {
                handleFreeReadingTimeIsOver();
            }
        };
        mFreeReadingTimer.start();
    }

    /**
     * Zeroes the persisted remainder first, so later attaches see the time as over. Then it asks
     * the server whether the device is at a place.
     */
    private void handleFreeReadingTimeIsOver()
    {
        PreferencesHelper.setFreeReadingMillisLeft(0L);
        trySendCheckPlaceAtLocationRequest();
    }

    /**
     * An uninitialised API is only logged, so in that case neither the location observer nor the
     * lock screen is launched.
     */
    private void trySendCheckPlaceAtLocationRequest()
    {
        try
        {
            sendCheckPlaceAtLocationRequest();
        }
        catch (ApiNotInitializedException e)
        {
            Log.e(LOG_TAG, " :: trySendCheckPlaceAtLocationRequest :: ", e);
        }
    }

    /**
     * A failed request launches the lock screen. A response goes on to place parsing, and a
     * parsing failure also launches the lock screen.
     */
    private void sendCheckPlaceAtLocationRequest() throws ApiNotInitializedException
    {
        ServerHelper.sendCheckPlaceAtLocationRequest(new RequestListener<Reader>()
        {
            @Override
            public void onResponse(Reader response, int statusCode)
            {
                tryHandleConnectedToPlace(response);
            }

            @Override
            public void onResponseFailed(Exception e)
            {
                launchLockScreenActivityIfAllowed();
            }
        });
    }

    private void tryHandleConnectedToPlace(Reader response)
    {
        try
        {
            Place place = GsonHelper.parsePlaceFromJson(response);
            handleConnectedToPlace(place);
        }
        catch (Exception e)
        {
            launchLockScreenActivityIfAllowed();
        }
    }

    /**
     * A parsed place makes the view start a location observer service instead of showing the lock
     * screen.
     */
    private void handleConnectedToPlace(Place place)
    {
        if (isViewAttached())
        {
            getView().startLocationObserverService(place);
        }
    }

    private void launchLockScreenActivityIfAllowed()
    {
        if (isViewAttached())
        {
            getView().launchLockScreenActivity();
        }
    }

    private void initViewsDependingOnCoverIfPossible(ReaderView view)
    {
        if (mCover != null)
        {
            initViewsDependingOnCover(view);
        }
    }

    /**
     * Fills the pull-down menu with the cover's title. The layout position is initialised only
     * when the reader was not opened from another reader.
     */
    private void initViewsDependingOnCover(ReaderView view)
    {
        initPullDownLayoutPositionIfNeeded(view);
        view.setPullDownEditionTitle(mCover.mTitle);
    }

    private void initPullDownLayoutPositionIfNeeded(ReaderView view)
    {
        if (!isOpenedFromReader())
        {
            view.initPullDownLayoutPosition();
        }
    }

    private boolean isOpenedFromReader()
    {
        return mRequestCode == 2001;
    }

    /**
     * The download starts only after the view reports that storage permission was granted. A
     * denial only shows a toast; the edition still loads from the database in attachView.
     */
    public void handleStartEditionDownload(ReaderView view)
    {
        view.checkExternalStoragePermission(new PermissionHelper.Listener()
        {
            @Override
            public void onPermissionGranted()
            {
                startEditionDownload();
            }

            @Override
            public void onPermissionDenied()
            {
                toastLongIfAllowed(R.string.toast_storage_permission_denied);
            }
        });
    }

    /**
     * Does nothing without a cover. It runs again after purchases, voucher codes and successful
     * user requests.
     */
    public void startEditionDownload()
    {
        if (mCover != null)
        {
            mDownloadManager.startEditionDownloadAsyncIfNetwork(mCover);
        }
    }

    private void loadEditionAsyncIfPossible()
    {
        if (mCover != null)
        {
            loadEditionAsync();
        }
    }

    /**
     * Reads the edition by the cover's edition id. The callback may arrive after a detach, which
     * handleEditionLoadedIfAllowed checks for.
     */
    private void loadEditionAsync()
    {
        AsyncDatabaseHelper.getEdition(mCover.mEditionId, new AutomaticInvokerTaskListener<Edition>()
        {
            @Override
            public void onTaskFinished(Edition edition)
            {
                handleEditionLoadedIfAllowed(edition);
            }
        });
    }

    /**
     * Also reached from onEditionParsed with a freshly parsed edition. An edition that arrives
     * while no view is attached is dropped entirely, including the mEdition assignment. The
     * adapter is rebuilt before pages are shown, and the initial position is set 100 ms later.
     */
    private void handleEditionLoadedIfAllowed(Edition edition)
    {
        if (isViewAttached())
        {
            mEdition = edition;
            ReaderView view = getView();
            hideProgressContainer(view);
            setUpViewPagerAdapter(view, edition.shouldUsePdf());
            handleEditionIsPreview(view);
            showPages(view);
            handleJumpToPaymentPageButtonVisibility(view);
            setInitialViewPagerPositionWithDelay(getInitialPageIndex());
            handleIfOpenedBySearch();
        }
    }

    private void hideProgressContainer(ReaderView view)
    {
        view.hideProgressContainer();
    }

    private void setUpViewPagerAdapter(ReaderView view, boolean usePdf)
    {
        view.setUpViewPagerAdapter(usePdf);
        view.setCoverToViewPagerAdapter(mCover);
    }

    private void handleEditionIsPreview(ReaderView view)
    {
        if (mEdition.isPreview())
        {
            view.showEditionIsPreview();
        }
        else
        {
            view.showEditionIsFullVersion();
        }
    }

    /**
     * An empty page list leaves the pager as it was set up. Pages that arrive later through
     * onPagesParsed are shown at that point.
     */
    private void showPages(ReaderView view)
    {
        List<Page> pages = mEdition.getPages();
        if (!pages.isEmpty())
        {
            view.showPages(pages);
        }
    }

    /**
     * The delayed action is tracked in mCompositeSubscription, so a detachView before the 100 ms
     * pass cancels the jump.
     */
    private void setInitialViewPagerPositionWithDelay(final int pageIndex)
    {
        executeWithDelay(100, new Action1<Void>()
        {
            @Override
            public void call(Void aVoid)
            {
                setInitialViewPagerPositionIfAllowed(pageIndex);
            }
        });
    }

    private <T> void executeWithDelay(int delay, Action1<T> actionCall)
    {
        mCompositeSubscription.add(RxHelper.executeWithDelay(delay, actionCall));
    }

    /**
     * Checks sources in this order: the search result's page, then a non-negative intent page
     * index, then a non-negative intent page id looked up in the edition, then the edition's
     * stored current page. For example, index -1 with id 42 resolves through getPageIndex(42).
     */
    private int getInitialPageIndex()
    {
        if (mSearchResult != null)
        {
            return mSearchResult.mPageIndex;
        }
        else if (mIntentPageIndex >= 0)
        {
            return mIntentPageIndex;
        }
        else if (mIntentPageId >= 0)
        {
            return getPageIndex(mIntentPageId);
        }
        return mEdition.getCurrentPageIndex(0);
    }

    /**
     * Delegates the lookup to the edition. For an unknown id in an edition of 20 pages, the
     * fallback gives 20 in single-page mode and 40 in two-page mode.
     */
    private int getPageIndex(long pageId)
    {
        try
        {
            return mEdition.getPageIndex(pageId);
        }
        catch (PageNotFoundException e)
        {
            // unknown page: fall back to an index behind the last page
            return isSinglePage() ? mEdition.getPagesCount() : (mEdition.getPagesCount() * 2);
        }
    }

    /**
     * In single-page mode, page indexes map one to one onto pager positions. Otherwise position 0
     * holds page 0 alone and each later position holds two pages.
     */
    private boolean isSinglePage()
    {
        return mIsPortrait || mCover.mIsLandscapeSinglePage;
    }

    private void setInitialViewPagerPositionIfAllowed(int pageIndex)
    {
        if (isViewAttached())
        {
            setInitialViewPagerPosition(getView(), pageIndex);
        }
    }

    /**
     * Sets the pager position without animation and without recording a jump. It then runs the
     * same selection handling as a user swipe.
     */
    private void setInitialViewPagerPosition(ReaderView view, int pageIndex)
    {
        setViewPagerPosition(view, pageIndex);
        handlePageSelectedAtPageIndex(pageIndex);
    }

    private void setViewPagerPosition(ReaderView view, int pageIndex)
    {
        view.setViewPagerPosition(convertPageIndexToViewPagerPosition(pageIndex));
    }

    private int convertPageIndexToViewPagerPosition(int pageIndex)
    {
        return isSinglePage() ? pageIndex : convertPageIndexToViewPagerPositionForLandscape(pageIndex);
    }

    /**
     * Landscape spread mapping: page 0 sits alone at position 0, pages 1 and 2 share position 1,
     * pages 3 and 4 share position 2, and so on. Odd index 3 gives 3/2+1 = 2, and even index 4
     * gives 4/2 = 2.
     */
    private int convertPageIndexToViewPagerPositionForLandscape(int pageIndex)
    {
        if (pageIndex == 0)
        {
            return 0;
        }
        return pageIndex % 2 == 0 ? pageIndex / 2 : (pageIndex / 2) + 1;
    }

    /**
     * Pushes every time, including a duplicate of the page already on top.
     */
    private void pushPageIndexToPageJumpStackIfNeeded(int pageIndex)
    {
        mPageJumpBackStack.push(pageIndex);
    }

    /**
     * Runs for every selection, whether initial or swiped. It persists the index, fetches the page
     * files if allowed, posts PageSelectedEvent for other subscribers and logs analytics. Views
     * that depend on the current page update only once the database write completes.
     */
    private void handlePageSelectedAtPageIndex(int pageIndex)
    {
        persistSelectedPageAsync(pageIndex);
        tryHandleDownloadSeparatePageIfAllowed(pageIndex);
        invokePageSelected(pageIndex);
        handleLogFlurryAtPageSelected();
    }

    /**
     * Inverse of the landscape mapping. Position 0 gives page 0, and any position p above 0 gives
     * 2p-1, the first page of the spread. Position 2 gives 3, so a jump to page 4 reads back as
     * page 3.
     */
    private int convertViewPagerPositionToPageIndex(int viewPagerPosition)
    {
        if (isSinglePage())
        {
            return viewPagerPosition;
        }
        return viewPagerPosition == 0 ? 0 : (viewPagerPosition * 2) - 1;
    }

    /**
     * After the database write, the callback refreshes the page number and bookmark indicator from
     * mEdition's current page.
     */
    private void persistSelectedPageAsync(int pageIndex)
    {
        AsyncDatabaseHelper.updateEditionWithCurrentPageIndex(mEdition, pageIndex, new AutomaticInvokerTaskListener<Void>()
        {
            @Override
            public void onTaskFinished(Void aVoid)
            {
                tryUpdateViewsDependingOnCurrentPage();
            }
        });
    }

    /**
     * A PageNotFoundException from getCurrentPage, or any other failure, only logs a warning. The
     * indicators then keep their previous state.
     */
    private void tryUpdateViewsDependingOnCurrentPage()
    {
        try
        {
            updateViewsDependingOnCurrentPage();
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, ":: tryUpdateViewsDependingOnCurrentPage ::" + e.getMessage());
        }
    }

    private void updateViewsDependingOnCurrentPage() throws PageNotFoundException
    {
        Page currentPage = mEdition.getCurrentPage();
        updatePullDownPageNumberIfAllowed(currentPage.mIndex);
        updateBookmarkViewsAsync(currentPage);
    }

    /**
     * Shows a 1-based number, so index 0 is displayed as 1.
     */
    private void updatePullDownPageNumberIfAllowed(int pageIndex)
    {
        if (isViewAttached() && Branding.getBoolean("reader_page_numbers_enabled"))
        {
            getView().updatePullDownPageNumber(pageIndex + 1);
        }
    }

    private void updateBookmarkViewsAsync(Page page)
    {
        AsyncDatabaseHelper.isPageBookmarked(page, new AutomaticInvokerTaskListener<Boolean>()
        {
            @Override
            public void onTaskFinished(Boolean result)
            {
                updateBookmarkViewsIfAllowed(result);
            }
        });
    }

    private void updateBookmarkViewsIfAllowed(boolean isPageBookmarked)
    {
        if (isViewAttached())
        {
            updatePullDownPageNumber(isPageBookmarked);
        }
    }

    /**
     * Switches the view's bookmark marking for the current page between marked and unmarked.
     */
    private void updatePullDownPageNumber(boolean isPageBookmarked)
    {
        if (isPageBookmarked)
        {
            getView().markPageAsBookmarked();
        }
        else
        {
            getView().markPageAsNotBookmarked();
        }
    }

    /**
     * In Java, && binds before ||, so the network part reads: on Wi-Fi, or on any network when
     * downloads are not limited to Wi-Fi. Storage permission is required in every case.
     */
    private void tryHandleDownloadSeparatePageIfAllowed(int pageIndex)
    {
        if (isViewAttached() && getView().isWriteExternalStoragePermissionGranted()
                && (NetworkHelper.isConnectedToWifi()
                    || NetworkHelper.isNetworkAvailable() && !PreferencesHelper.isDownloadOnlyViaWifi()))
        {
            tryHandleDownloadSeparatePage(pageIndex);
        }
    }

    private void tryHandleDownloadSeparatePage(int pageIndex)
    {
        try
        {
            handleDownloadSeparatePage(pageIndex);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, ":: tryHandleDownloadSeparatePage ::" + e, e);
        }
    }

    /**
     * In two-page mode, pageIndex + 1 is requested as well. If that page does not exist, getPage
     * throws after the first request was already queued, and the caller only logs the exception.
     */
    private void handleDownloadSeparatePage(int pageIndex) throws PageNotFoundException
    {
        if (isSinglePage())
        {
            mDownloadManager.handleDownloadSeparatePageAsync(mEdition.getPage(pageIndex));
        }
        else
        {
            mDownloadManager.handleDownloadSeparatePageAsync(mEdition.getPage(pageIndex));
            mDownloadManager.handleDownloadSeparatePageAsync(mEdition.getPage(pageIndex + 1));
        }
    }

    private void invokePageSelected(int pageIndex)
    {
        EventBusProvider.getInstance().post(new PageSelectedEvent(pageIndex));
    }

    /**
     * Ends the running timed event before logging the next one. A payment page logs with key
     * pageSlide when opened from a reader and search otherwise; any other page logs a show-page
     * event.
     */
    public void handleLogFlurryAtPageSelected()
    {
        if (mEdition != null)
        {
            AnalyticsHelper.endTimedEvent("reader_show_page");
            if (mEdition.isCurPagePayment())
            {
                String event = "reader_show_paymentpage";
                String eventKey = isOpenedFromReader() ? "pageSlide" : "search";
                AnalyticsHelper.logReaderEvent(event, mCover, eventKey);
            }
            else
            {
                AnalyticsHelper.logReaderShowPageEvent(mEdition);
            }
        }
    }

    /**
     * Only preview editions change the button: it is hidden while the current page is the payment
     * page and shown otherwise. Full editions leave it as the view had it.
     */
    private void handleJumpToPaymentPageButtonVisibility(ReaderView view)
    {
        if (mEdition.isPreview())
        {
            if (mEdition.isCurPagePayment())
            {
                view.hideJumpToPaymentPageButton();
            }
            else
            {
                view.showJumpToPaymentPageButton();
            }
        }
    }

    /**
     * Entry point for pager swipes. The zoom check runs first, before
     * handlePageSelectedAtPageIndex persists the new index.
     */
    public void handlePageSelectedAtPosition(int viewPagerPosition)
    {
        int pageIndex = convertViewPagerPositionToPageIndex(viewPagerPosition);
        handlePageZoomedBehaviorIfNeeded(pageIndex);
        handlePageSelectedAtPageIndex(pageIndex);
    }

    /**
     * Applies only when the last reported scale is above 1.1. onTransformPage records only scales
     * above 1.0.
     */
    private void handlePageZoomedBehaviorIfNeeded(int selectedIndex)
    {
        if (mCurrentPageScale > 1.1F)
        {
            handlePageZoomedBehavior(selectedIndex);
        }
    }

    /**
     * If the selection stayed on the current page, paging is disabled. Any other page posts a
     * zoom-out and resets the recorded scale to 1.0.
     */
    private void handlePageZoomedBehavior(int selectedIndex)
    {
        if (selectedIndex == getCurrentPageIndexFromEdition())
        {
            setPagingEnabledIfAllowed(false);
        }
        else
        {
            invokeZoomOutReaderView();
            mCurrentPageScale = 1.0F;
        }
    }

    /**
     * Falls back to 0 while no edition is loaded.
     */
    private int getCurrentPageIndexFromEdition()
    {
        return mEdition != null ? mEdition.getCurrentPageIndex(0) : 0;
    }

    private void setPagingEnabledIfAllowed(boolean pagingEnabled)
    {
        if (isViewAttached())
        {
            getView().setPagingEnabled(pagingEnabled);
        }
    }

    private void invokeZoomOutReaderView()
    {
        EventBusProvider.getInstance().post(new ReaderViewZoomOutEvent());
    }

    /**
     * Runs on each edition load but acts only once. mSearchResult is cleared at the end, so a
     * later re-parse does not animate the hotzone or open the article again.
     */
    private void handleIfOpenedBySearch()
    {
        if (mSearchResult != null)
        {
            invokeAnimateSearchHotzoneIfAllowed(mSearchResult.mTextWidgetId);
            invokeChangePaymentPageTitleWithDelay();
            handleOpenArticleActivityWithDelay(mSearchResult.mTextWidgetId, mSearchResult.mArticleText);
            mSearchResult = null;
        }
    }

    /**
     * Waits 500 ms before checking whether the article may open. The wait is tracked, so a detach
     * cancels it.
     */
    private void handleOpenArticleActivityWithDelay(final long widgetId, final String articleText)
    {
        executeWithDelay(500, new Action1<Void>()
        {
            @Override
            public void call(Void aVoid)
            {
                handleOpenArticleActivityIfAllowed(widgetId, articleText);
            }
        });
    }

    /**
     * Highlighting depends on a branding flag. Without it, the reader still moves to the hit.
     */
    private void invokeAnimateSearchHotzoneIfAllowed(long textWidgetId)
    {
        if (Branding.getBoolean("reader_search_highlighting_enabled"))
        {
            EventBusProvider.getInstance().post(new AnimateSearchHotzoneEvent(textWidgetId));
        }
    }

    /**
     * Uses RxHelper directly, so unlike executeWithDelay this 200 ms action is not added to
     * mCompositeSubscription and detachView does not cancel it.
     */
    private void invokeChangePaymentPageTitleWithDelay()
    {
        RxHelper.executeWithDelay(200, new Action1<Object>()
        {
            @Override
            public void call(Object o)
            {
                EventBusProvider.getInstance().post(new ChangePaymentPageTitleEvent(R.string.paymentpage_search_text));
            }
        });
    }

    /**
     * Public, and also run at the end of attachView. A place check is tried only when a location
     * is available; otherwise the lock screen opens directly.
     */
    public void handleShowLockScreenViewIfNeeded()
    {
        if (isFreeReadingTimeOver())
        {
            handleShowLockScreenView();
        }
    }

    /**
     * A remainder of exactly 0 counts as over, and 0 is the value handleFreeReadingTimeIsOver
     * writes.
     */
    private boolean isFreeReadingTimeOver()
    {
        return Branding.getBoolean("free_reading_enabled")
            && PreferencesHelper.getFreeReadingMillisLeft() <= 0L;
    }

    private void handleShowLockScreenView()
    {
        if (LocationHelper.getInstance().isLocationAvailable())
        {
            trySendCheckPlaceAtLocationRequest();
        }
        else
        {
            launchLockScreenActivityIfAllowed();
        }
    }

    public Cover getCover()
    {
        return mCover;
    }

    @Override
    public void tryRegisterEventBus()
    {
        super.tryRegisterEventBus();
    }

    @Override
    public void tryUnregisterEventBus()
    {
        super.tryUnregisterEventBus();
    }

    public void logFlurryShowPullDownLayout()
    {
        AnalyticsHelper.logEvent("reader_show_pulldown_menu");
    }

    /**
     * Cancels the edition updater, drops pending delayed actions and stops the timer. The timer's
     * last tick has already persisted the remainder, and attachView builds a new timer from it.
     */
    @Override
    public void detachView(boolean retainInstance)
    {
        super.detachView(retainInstance);
        mDownloadManager.cancelEditionUpdaterIfRunning();
        mCompositeSubscription.clear();
        cancelFreeReadingTimerIfNeeded();
    }

    private void cancelFreeReadingTimerIfNeeded()
    {
        if (mFreeReadingTimer != null)
        {
            mFreeReadingTimer.cancel();
        }
    }

    // region Events

    @Subscribe
    public void onPDFViewZoomedIn(PDFViewZoomedInEvent event)
    {
        // While zoomed into a PDF page, swiping between pages is disabled and the overlay controls
        // slide away.
        if (isViewAttached())
        {
            ReaderView view = getView();
            view.setPagingEnabled(false);
            view.animateJumpToPaymentButtonOut();
            view.animateBookmarkIndicatorOut();
        }
    }

    @Subscribe
    public void onPDFViewZoomedOut(PDFViewZoomedOutEvent event)
    {
        // Re-enables paging and brings the payment button back. The bookmark indicator returns
        // only if the database reports the current page as bookmarked.
        if (isViewAttached())
        {
            ReaderView view = getView();
            view.setPagingEnabled(true);
            view.animateJumpToPaymentButtonIn();
            tryAnimateBookmarkIndicatorInIfNeededAsync(view);
        }
    }

    private void tryAnimateBookmarkIndicatorInIfNeededAsync(ReaderView view)
    {
        try
        {
            animateBookmarkIndicatorInIfNeededAsync(view);
        }
        catch (PageNotFoundException e)
        {
            Log.e(LOG_TAG, ":: tryAnimateBookmarkIndicatorInIfNeededAsync ::", e);
        }
    }

    /**
     * The callback uses the view passed in, not getView(), so the animation targets that same
     * instance when the lookup returns.
     */
    private void animateBookmarkIndicatorInIfNeededAsync(final ReaderView view) throws PageNotFoundException
    {
        AsyncDatabaseHelper.isPageBookmarked(mEdition.getCurrentPage(), new AutomaticInvokerTaskListener<Boolean>()
        {
            @Override
            public void onTaskFinished(Boolean isBookmarked)
            {
                if (isBookmarked)
                {
                    view.animateBookmarkIndicatorIn();
                }
            }
        });
    }

    /**
     * Scales at or below 1.0 are ignored here, so mCurrentPageScale keeps the last zoomed value
     * until handlePageZoomedBehavior resets it.
     */
    @Subscribe
    public void onTransformPage(TransformPageEvent event)
    {
        if (isViewAttached() && event.mScale > 1.0F)
        {
            getView().handlePagingEnabled(event.mScale, event.mTranslationX);
            mCurrentPageScale = event.mScale;
        }
    }

    /**
     * Jumps to the last pager item without going through animateToViewPagerPosition, so nothing is
     * pushed onto the back stack.
     */
    @Subscribe
    public void onJumpToPaymentPage(JumpToPaymentPageEvent event)
    {
        if (isViewAttached())
        {
            getView().animateViewPagerToLastItem();
        }
    }

    private void animateToViewPagerPositionIfAllowed(int pageIndex)
    {
        if (isViewAttached())
        {
            animateToViewPagerPosition(getView(), pageIndex);
        }
    }

    private void animateToViewPagerPosition(ReaderView view, int pageIndex)
    {
        animateToViewPagerPosition(view, pageIndex, true);
    }

    /**
     * Before moving, records the current page taken from the live pager position, unless called
     * with false as back navigation does. The target index is converted to a pager position for
     * the current layout.
     */
    private void animateToViewPagerPosition(ReaderView view, int pageIndex, boolean shouldRecordPageJump)
    {
        if (shouldRecordPageJump)
        {
            pushPageIndexToPageJumpStackIfNeeded(getCurrentPageIndex());
        }
        view.animateToViewPagerPosition(convertPageIndexToViewPagerPosition(pageIndex));
    }

    /**
     * Highlights the hit, opens the article if text mode allows it and jumps with recording, so
     * back returns to the page shown before the jump.
     */
    @Subscribe
    public void onClickSearchItem(ReaderNavigationSearchItemClickEvent event)
    {
        if (isViewAttached())
        {
            invokeAnimateSearchHotzoneIfAllowed(event.mSearchResult.mTextWidgetId);
            handleOpenArticleActivityIfAllowed(event.mSearchResult.mTextWidgetId, event.mSearchResult.mArticleText);
            animateToViewPagerPosition(getView(), event.mSearchResult.mPageIndex);
            AnalyticsHelper.logReaderEvent("reader_tap_search_result", mCover);
        }
    }

    @Subscribe
    public void onClickPageItem(ReaderNavigationPageItemClickEvent event)
    {
        animateToViewPagerPositionIfAllowed(event.mPageIndex);
    }

    /**
     * The image's page is looked up by id in the database before the jump. The gallery launch is
     * therefore requested before the pager moves.
     */
    @Subscribe
    public void onClickImageItem(ReaderNavigationImageItemClickEvent event)
    {
        if (isViewAttached())
        {
            getView().launchImageGalleryActivity(event.mImageWidget.mId);
            animateToViewPagerPositionAsync(event.mImageWidget.getPageId());
            AnalyticsHelper.logOpenImageEvent("navigation", mEdition, event.mImageWidget.mId);
        }
    }

    @Subscribe
    public void onToggleBookmark(ToggleBookmarkEvent event)
    {
        tryTogglePageBookmarkedAsyncIfPossible();
    }

    /**
     * A bookmark toggle is ignored while the edition updater runs; the download manager sends that
     * answer asynchronously.
     */
    private void tryTogglePageBookmarkedAsyncIfPossible()
    {
        mDownloadManager.isEditionUpdaterRunning(new AutoReplyMessageListener<Boolean>(Boolean.class)
        {
            @Override
            public void handleReceivedData(Boolean isEditionUpdaterRunning)
            {
                if (!isEditionUpdaterRunning)
                {
                    tryTogglePageBookmarkedAsync();
                }
            }
        });
    }

    /**
     * Reads whether the current page is bookmarked and flips that state. A missing edition or
     * current page is only logged.
     */
    public void tryTogglePageBookmarkedAsync()
    {
        try
        {
            togglePageBookmarkedAsync(mEdition.getCurrentPage());
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, ":: tryTogglePageBookmarkedAsync ::", e);
        }
    }

    private void togglePageBookmarkedAsync(final Page page)
    {
        AsyncDatabaseHelper.isPageBookmarked(page, new AutomaticInvokerTaskListener<Boolean>()
        {
            @Override
            public void onTaskFinished(Boolean isBookmarked)
            {
                togglePageBookmarked(page, isBookmarked);
            }
        });
    }

    private void togglePageBookmarked(Page page, boolean isBookmarked)
    {
        if (isBookmarked)
        {
            unsetPageBookmarkedAsync(page);
        }
        else
        {
            setPageBookmarkedAsync(page);
        }
    }

    private void unsetPageBookmarkedAsync(Page page)
    {
        AsyncDatabaseHelper.deleteBookmark(page, new AutomaticInvokerTaskListener<Void>()
        {
            @Override
            public void onTaskFinished(Void aVoid)
            {
                EventBusProvider.getInstance().post(new BookmarkDeletedEvent());
            }
        });
    }

    /**
     * Once the bookmark is created, posts BookmarkAddedEvent, starts a thumbnail for it and tells
     * the view. The analytics event is logged right away, before the database callback.
     */
    private void setPageBookmarkedAsync(Page page)
    {
        AsyncDatabaseHelper.createBookmark(page, new AutomaticInvokerTaskListener<Bookmark>()
        {
            @Override
            public void onTaskFinished(Bookmark bookmark)
            {
                EventBusProvider.getInstance().post(new BookmarkAddedEvent());
                FileHelper.tryCreatePageBookmarkThumbnailAsync(bookmark);
                handleBookmarkAddedIfAllowed();
            }
        });
        AnalyticsHelper.logReaderEvent("reader_set_bookmarks", mEdition);
    }

    private void handleBookmarkAddedIfAllowed()
    {
        if (isViewAttached())
        {
            getView().handleBookmarkAdded();
        }
    }

    /**
     * The view learns of a deletion through the bus event posted by unsetPageBookmarkedAsync, not
     * by a direct call as on the add path.
     */
    @Subscribe
    public void onBookmarkDeleted(BookmarkDeletedEvent event)
    {
        if (isViewAttached())
        {
            getView().handleBookmarkDeleted();
        }
    }

    /**
     * Ignores back presses once the view reports that onPause was called.
     */
    @Subscribe
    public void onPressedBack(PressedBackEvent pressedBackEvent)
    {
        if (isViewAttached() && !getView().isOnPauseCalled())
        {
            handleOnBackPressed();
            AnalyticsHelper.logEvent("reader_tap_back_button");
        }
    }

    /**
     * Back first unwinds recorded jumps, and only an empty stack closes the reader. Example: on
     * page 3, a link to page 10 pushes 3; back pops 3 and returns there, and the next back closes
     * the reader.
     */
    private void handleOnBackPressed()
    {
        if (mPageJumpBackStack.isEmpty())
        {
            handleCloseEdition();
        }
        else
        {
            jumpToPreviousPage();
        }
    }

    /**
     * A reader opened from another reader lets StorageLimitHandler choose between finishing, a
     * storage-limit dialog and the settings screen. Any other reader finishes at once.
     */
    private void handleCloseEdition()
    {
        if (isOpenedFromReader())
        {
            handleCloseEditionOpenedFromReader();
        }
        else
        {
            getView().finishView();
        }
    }

    private void handleCloseEditionOpenedFromReader()
    {
        new StorageLimitHandler(createStorageLimitHandlerListener()).handleCloseEditionOpenedFromReader();
    }

    private StorageLimitHandler.Listener createStorageLimitHandlerListener()
    {
        return new StorageLimitHandler.Listener()
        {
            @Override
            public void onOpenCoverAllowed()
            {
                finishViewIfAllowed();
            }

            @Override
            public void onShowStorageLimitReachedDialog(DialogInterface.OnClickListener onPositiveClickListener, CompoundButton.OnCheckedChangeListener onCheckedChangeListener)
            {
                showStorageLimitReachedDialogIfAllowed(onPositiveClickListener, onCheckedChangeListener);
            }

            @Override
            public void onLaunchSettings()
            {
                launchSettingsActivityIfAllowed();
            }
        };
    }

    private void finishViewIfAllowed()
    {
        if (isViewAttached())
        {
            getView().finishView();
        }
    }

    private void showStorageLimitReachedDialogIfAllowed(DialogInterface.OnClickListener onPositiveClickListener, CompoundButton.OnCheckedChangeListener onCheckedChangeListener)
    {
        if (isViewAttached())
        {
            getView().showStorageLimitReachedDialog(onPositiveClickListener, onCheckedChangeListener);
        }
    }

    private void launchSettingsActivityIfAllowed()
    {
        if (isViewAttached())
        {
            getView().launchSettingsActivity();
        }
    }

    /**
     * Moves with recording turned off, so returning does not push the page being left.
     */
    private void jumpToPreviousPage()
    {
        int pageIndex = mPageJumpBackStack.pop();
        animateToViewPagerPosition(getView(), pageIndex, false);
    }

    @Subscribe
    public void onHotzoneClicked(HotzoneClickedEvent event)
    {
        if (isViewAttached())
        {
            handleHotzoneClicked(event.mHotzone);
        }
    }

    /**
     * A tap while the pull-down menu is open only closes the menu; the widget does not open.
     */
    private void handleHotzoneClicked(Hotzone hotzone)
    {
        ReaderView view = getView();
        if (view.isPullDownLayoutVisible())
        {
            view.animatePullDownLayoutOut();
        }
        else
        {
            openWidget(hotzone.getWidget());
        }
    }

    /**
     * Dispatches by widget type; a type without a case does nothing.
     */
    private void openWidget(Widget widget)
    {
        switch (widget.getType())
        {
            case CLASSIC:
            case GALLERY:
            case MAPS:
                openWidgetActivity(widget);
                break;
            case TEXT:
                handleOpenArticleActivityIfAllowed(widget.mId, widget.mContent);
                break;
            case IMAGE:
                openImageGallery(widget);
                break;
            case IMAGE_CLIPPING:
                openImageClipping(widget);
                break;
            case VIDEO:
                handleInvokeToggleVideo(widget);
                break;
            case AUDIO:
                handleOpenAudio(widget);
                break;
            case PAGE:
                tryHandlePageLinkAsync(widget);
                break;
            case URL_EXTERN:
            case URL_INTERN:
            case FACEBOOK:
            case TWITTER:
            case YOUTUBE:
                handleUrlWidget(widget);
                break;
            case EMAIL:
                openMailActivity(widget);
                break;
            case DEEP_LINK:
                tryHandleOpenDeepLink(widget);
                break;
        }
    }

    private void handleOpenArticleActivityIfAllowed(long widgetId, String articleText)
    {
        if (isOpenArticleAllowed())
        {
            handleOpenArticleActivity(widgetId, articleText);
        }
    }

    /**
     * Needs mEdition to be loaded. Articles open only in text mode and never from the payment
     * page.
     */
    private boolean isOpenArticleAllowed()
    {
        return mEdition.mIsTextModeEnabled && !mEdition.isCurPagePayment();
    }

    /**
     * The download manager replies asynchronously whether its edition updater is running.
     */
    private void handleOpenArticleActivity(final long widgetId, final String articleText)
    {
        mDownloadManager.isEditionUpdaterRunning(new AutoReplyMessageListener<Boolean>(Boolean.class)
        {
            @Override
            public void handleReceivedData(Boolean isRunning)
            {
                handleLaunchArticleActivityIfAllowed(isRunning, articleText, widgetId);
            }
        });
    }

    private void handleLaunchArticleActivityIfAllowed(boolean isEditionUpdaterRunning, String articleText, long widgetId)
    {
        if (isViewAttached())
        {
            handleLaunchArticleActivity(isEditionUpdaterRunning, articleText, widgetId);
            AnalyticsHelper.logOpenTextEvent(mEdition, widgetId);
        }
    }

    /**
     * While the updater runs, the view gets the article text itself. Otherwise it gets only the
     * widget id to resolve.
     */
    private void handleLaunchArticleActivity(boolean isEditionUpdaterRunning, String articleText, long widgetId)
    {
        if (isEditionUpdaterRunning)
        {
            getView().launchArticleActivity(articleText, mCover.mLanguage);
        }
        else
        {
            getView().launchArticleActivity(widgetId, mCover.mLanguage);
        }
    }

    private void openImageGallery(Widget widget)
    {
        getView().launchImageGalleryActivity(widget.mId);
        AnalyticsHelper.logOpenImageEvent("page", mEdition, widget.mId);
    }

    private void openImageClipping(Widget widget)
    {
        getView().launchImageClippingActivity(widget.mId);
        AnalyticsHelper.logWidgetEvent(mEdition, widget);
    }

    /**
     * A video already on disk toggles at once. Otherwise it is downloaded first, and the download
     * listener toggles it once the widget arrives.
     */
    private void handleInvokeToggleVideo(Widget widget)
    {
        if (widget.hasResourceOnDisk())
        {
            tryInvokeToggleVideo(widget);
        }
        else
        {
            downloadMediaWidgetAsyncIfNetwork(widget, createVideoDownloadListener());
        }
        AnalyticsHelper.logWidgetEvent(mEdition, widget);
    }

    private void tryInvokeToggleVideo(Widget widget)
    {
        try
        {
            invokeToggleVideo(widget);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, ":: tryInvokeToggleVideo ::", e);
        }
    }

    private void invokeToggleVideo(Widget widget) throws EditionNotFoundException, PageNotFoundException
    {
        EventBusProvider.getInstance().post(
            new ToggleVideoViewEvent(widget.mId, widget.getLocalFilePath()));
        AnalyticsHelper.logWidgetEvent(mEdition, widget);
    }

    private AutoReplyMessageListener<Widget> createVideoDownloadListener()
    {
        return new AutoReplyMessageListener<Widget>(Widget.class)
        {
            @Override
            public void handleReceivedData(Widget widget)
            {
                tryInvokeToggleVideo(widget);
            }
        };
    }

    /**
     * Without a network, only a toast appears. With one, the download starts and
     * SetWidgetIconInProgressEvent switches the widget's icon to an in-progress state.
     */
    private void downloadMediaWidgetAsyncIfNetwork(Widget widget, AutoReplyMessageListener<Widget> listener)
    {
        if (NetworkHelper.isNetworkAvailable())
        {
            mDownloadManager.downloadSeparateWidgetAsync(widget, listener);
            invokeSetWidgetIconInProgress(widget);
        }
        else
        {
            getView().toastLong(R.string.toast_no_network_for_classic_widget);
        }
    }

    private void invokeSetWidgetIconInProgress(Widget widget)
    {
        EventBusProvider.getInstance().post(new SetWidgetIconInProgressEvent(widget.mId));
    }

    private void handleOpenAudio(Widget widget)
    {
        if (widget.hasResourceOnDisk())
        {
            launchMediaPlayerIfAllowed(widget);
        }
        else
        {
            downloadMediaWidgetAsyncIfNetwork(widget, createAudioDownloadListener());
        }
        AnalyticsHelper.logWidgetEvent(mEdition, widget);
    }

    private void launchMediaPlayerIfAllowed(Widget widget)
    {
        if (isViewAttached())
        {
            getView().launchMediaPlayer(widget);
            AnalyticsHelper.logWidgetEvent(mEdition, widget);
        }
    }

    private AutoReplyMessageListener<Widget> createAudioDownloadListener()
    {
        return new AutoReplyMessageListener<Widget>(Widget.class)
        {
            @Override
            public void handleReceivedData(Widget widget)
            {
                handleAudioWidgetDownloaded(widget);
            }
        };
    }

    /**
     * After the download, the player launches if a view is attached, and the widget icon is set
     * back to the audio icon.
     */
    private void handleAudioWidgetDownloaded(Widget widget)
    {
        launchMediaPlayerIfAllowed(widget);
        invokeSetWidgetIcon(widget, R.string.icon_widget_audio);
    }

    private void invokeSetWidgetIcon(Widget widget, int iconResId)
    {
        EventBusProvider.getInstance().post(new SetWidgetIconEvent(widget.mId, iconResId));
    }

    /**
     * The widget activity opens whatever the network state; without a network, a toast follows.
     */
    private void openWidgetActivity(Widget widget)
    {
        getView().launchWidgetActivity(widget.mId);
        AnalyticsHelper.logWidgetEvent(mEdition, widget);
        showToastIfNoNetwork(R.string.toast_no_network_for_classic_widget);
    }

    private void showToastIfNoNetwork(int textResId)
    {
        if (!NetworkHelper.isNetworkAvailable())
        {
            getView().toastLong(textResId);
        }
    }

    /**
     * Page links store the target page id as text in mContent. Text that Long.valueOf rejects
     * leads to the corrupt-widget toast.
     */
    private void tryHandlePageLinkAsync(Widget widget)
    {
        try
        {
            handlePageLinkAsync(widget);
        }
        catch (NumberFormatException e)
        {
            Log.e(LOG_TAG, ":: tryHandlePageLinkAsync :: widget content is not a long: " + widget.mContent, e);
            getView().toastLong(R.string.toast_error_widget_is_corrupt);
        }
    }

    /**
     * The jump waits for a database page lookup, while the pull-down menu slides in after 500 ms
     * on its own.
     */
    private void handlePageLinkAsync(Widget widget) throws  NumberFormatException
    {
        animateToViewPagerPositionAsync(Long.valueOf(widget.mContent));
        getView().animatePullDownLayoutInWithDelay(500);
        AnalyticsHelper.logWidgetEvent(mEdition, widget);
    }

    /**
     * Resolves a page id to its index and animates there, recording the jump. Nothing happens if
     * the view detached before the lookup returned.
     */
    private void animateToViewPagerPositionAsync(long pageId)
    {
        AsyncDatabaseHelper.getPage(pageId, new AutomaticInvokerTaskListener<Page>()
        {
            @Override
            public void onTaskFinished(Page page)
            {
                if (isViewAttached())
                {
                    animateToViewPagerPosition(getView(), page.mIndex);
                }
            }
        });
    }

    /**
     * External-browser widgets pass their content as the address. All other widgets of these types
     * open the in-app web view by widget id.
     */
    private void handleUrlWidget(Widget widget)
    {
        if (widget.isExternalBrowserWidget())
        {
            getView().launchExternalBrowser(widget.mContent);
        }
        else
        {
            getView().launchWebViewActivity(widget.mId);
        }
        AnalyticsHelper.logWidgetEvent(mEdition, widget);
    }

    private void openMailActivity(Widget widget)
    {
        getView().launchMailActivity(widget.mContent);
        AnalyticsHelper.logWidgetEvent(mEdition, widget);
    }

    /**
     * Any failure while reading the shared data or starting the open is logged and shown with the
     * init-error toast.
     */
    private void tryHandleOpenDeepLink(Widget widget)
    {
        try
        {
            SharedWidgetData data = widget.getSharedData();
            handleOpenDeepLink(data);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, ":: tryHandleOpenDeepLink ::", e);
            getView().toastLong(R.string.error_init_reader);
        }
    }

    /**
     * Opens the linked edition through OpenCoverHelper and hands the target page number to the new
     * reader.
     */
    private void handleOpenDeepLink(SharedWidgetData data)
    {
        new OpenCoverHelper(createOpenCoverListener(data.mPageNumber)).handleOpenCoverIfNetworkAsync(data.mEditionId);
    }

    private OpenCoverHelper.Listener createOpenCoverListener(final int pageNumber)
    {
        return new OpenCoverHelper.Listener()
        {
            // After launching the new reader for a result, posts UnregisterEventBusEvent. This
            // presenter's onUnregisterEventBus answers it by calling tryUnregisterEventBus.
            @Override
            public void onLaunchReader(Cover cover)
            {
                launchReaderActivityOnPageForResultIfAllowed(cover, pageNumber);
                EventBusProvider.getInstance().post(new UnregisterEventBusEvent());
            }

            @Override
            public void onShowStorageLimitReachedDialog(DialogInterface.OnClickListener onPositiveClickListener, CompoundButton.OnCheckedChangeListener onCheckedChangeListener)
            {
                showStorageLimitReachedDialogIfAllowed(onPositiveClickListener, onCheckedChangeListener);
            }

            @Override
            public void onLaunchSettings()
            {
                launchSettingsActivityIfAllowed();
            }

            @Override
            public void onOpenFailed(Exception e)
            {
                toastLongIfAllowed(R.string.error_init_reader);
            }

            @Override
            public void onShowProgressDialog()
            {
                showProgressDialogIfAllowed();
            }

            @Override
            public void onDismissProgressDialog()
            {
                dismissProgressDialogIfAllowed();
            }
        };
    }

    private void launchReaderActivityOnPageForResultIfAllowed(Cover cover, int pageNumber)
    {
        if (isViewAttached())
        {
            getView().launchReaderActivityOnPageForResult(cover, pageNumber);
        }
    }

    private void toastLongIfAllowed(int textResId)
    {
        if (isViewAttached())
        {
            getView().toastLong(textResId);
        }
    }

    private void showProgressDialogIfAllowed()
    {
        if (isViewAttached())
        {
            getView().showProgressDialog();
        }
    }

    private void dismissProgressDialogIfAllowed()
    {
        if (isViewAttached())
        {
            getView().dismissProgressDialog();
        }
    }

    @Subscribe
    public void onLaunchMediaPlayer(LaunchMediaPlayerEvent event)
    {
        launchMediaPlayerIfAllowedAsync(event.mWidgetId);
    }

    /**
     * Loads the widget by id, then launches the player only if a view is still attached.
     */
    private void launchMediaPlayerIfAllowedAsync(long widgetId)
    {
        AsyncDatabaseHelper.getWidget(widgetId, new AutomaticInvokerTaskListener<Widget>()
        {
            @Override
            public void onTaskFinished(Widget widget)
            {
                launchMediaPlayerIfAllowed(widget);
            }
        });
    }

    /**
     * Order matters here: the current page is copied from the old mEdition onto the new one before
     * handleEditionLoadedIfAllowed replaces it. The progress bar refreshes afterwards for the new
     * edition.
     */
    @Subscribe
    public void onEditionParsed(EditionParsedEvent event)
    {
        trySetCurrentPageToEditionIfNeeded(event.mEdition);
        handleEditionLoadedIfAllowed(event.mEdition);
        updateDownloadProgressBarAsyncIfNeeded();
    }

    private void trySetCurrentPageToEditionIfNeeded(Edition edition)
    {
        try
        {
            setCurrentPageToEditionIfNeeded(edition);
        }
        catch (PageNotFoundException e)
        {
            Log.e(LOG_TAG, " :: trySetCurrentPageToEditionIfNeeded :: ", e);
        }
    }

    /**
     * With no previous edition, the new one keeps its own current page.
     */
    private void setCurrentPageToEditionIfNeeded(Edition edition) throws PageNotFoundException
    {
        if (mEdition != null)
        {
            edition.setCurrentPage(mEdition.getCurrentPage());
        }
    }

    /**
     * Prefers the pager's live position, converted to a page index. The edition's stored page is
     * used only while no view is attached.
     */
    private int getCurrentPageIndex()
    {
        return isViewAttached() ? convertViewPagerPositionToPageIndex(getView().getViewPagerPosition()) : getCurrentPageIndexFromEdition();
    }

    private void updateDownloadProgressBarAsyncIfNeeded()
    {
        if (mEdition != null)
        {
            updateDownloadProgressBarAsync();
        }
    }

    private void updateDownloadProgressBarAsync()
    {
        FileHelper.getAmountOfFilesOnDiskOfEditionAsync(mEdition, new AutomaticInvokerTaskListener<Integer>()
        {
            @Override
            public void onTaskFinished(Integer filesOnDisk)
            {
                updateDownloadProgressBarIfDownloadIsRunning(filesOnDisk);
            }
        });
    }

    /**
     * Files on disk are counted first. The bar then updates only if the download manager reports
     * this edition as still downloading; a finished or idle download leaves the bar alone.
     */
    private void updateDownloadProgressBarIfDownloadIsRunning(final Integer filesOnDisk)
    {
        mDownloadManager.isDownloadInProgress(mCover.mEditionId, new AutoReplyMessageListener<Boolean>(Boolean.class)
        {
            @Override
            public void handleReceivedData(Boolean isDownloading)
            {
                if (isDownloading)
                {
                    updateDownloadProgressBarIfAllowed(filesOnDisk);
                }
            }
        });
    }

    private void updateDownloadProgressBarIfAllowed(Integer filesOnDisk)
    {
        if (isViewAttached())
        {
            getView().updateDownloadProgressBar(filesOnDisk);
        }
    }

    /**
     * Pages parsed before any edition is loaded are dropped. Otherwise they are added, the
     * position is resolved, the bar's maximum is set from the downloadable file count and the
     * pages are shown.
     */
    @Subscribe
    public void onPagesParsed(PagesParsedEvent event)
    {
        if (mEdition == null)
        {
            return;
        }
        mEdition.addPages(event.mPages);
        handleSetCurrentPageDependingOnIntentPageId();
        setDownloadProgressBarMaxValueAsync();
        showPagesIfAllowed();
    }

    /**
     * A pending intent page id is honoured once and then cleared to -1, so later parses keep the
     * reader where it is. Otherwise the edition's current page follows the pager.
     */
    private void handleSetCurrentPageDependingOnIntentPageId()
    {
        if (mIntentPageId >= 0)
        {
            setInitialViewPagerPositionWithDelay(getPageIndex(mIntentPageId));
            mIntentPageId = -1;
        }
        else
        {
            mEdition.setCurrentPage(getCurrentPageIndex());
        }
    }

    private void setDownloadProgressBarMaxValueAsync()
    {
        mEdition.getDownloadableFilesCountAsync(new AutomaticInvokerTaskListener<Integer>()
        {
            @Override
            public void onTaskFinished(Integer downloadableFilesCount)
            {
                setDownloadProgressBarMaxValueIfAllowed(downloadableFilesCount);
            }
        });
    }

    private void setDownloadProgressBarMaxValueIfAllowed(int maxValue)
    {
        if (isViewAttached())
        {
            getView().setDownloadProgressBarMaxValue(maxValue);
        }
    }

    private void showPagesIfAllowed()
    {
        if (isViewAttached())
        {
            showPages(getView());
        }
    }

    /**
     * Only the text-mode flag is taken from the unchanged edition; pages and the current page stay
     * as loaded.
     */
    @Subscribe
    public void onEditionDidNotChange(EditionDidNotChangeEvent event)
    {
        if (mEdition != null)
        {
            mEdition.mIsTextModeEnabled = event.mEdition.mIsTextModeEnabled;
        }
    }

    /**
     * When this edition's download is set up, the current page's files are requested again and the
     * hotzones are refreshed.
     */
    @Subscribe
    public void onEditionDownloadInitialized(EditionDownloadInitializedEvent event)
    {
        if (mCover != null && event.mEditionId == mCover.mEditionId)
        {
            tryHandleDownloadSeparatePageIfAllowed(getCurrentPageIndex());
            EventBusProvider.getInstance().post(new RefreshHotzonesEvent());
        }
    }

    /**
     * Thumbnail, page and widget downloads each refresh the progress bar, but only for this
     * cover's edition id.
     */
    @Subscribe
    public void onPageThumbnailDownloaded(PageThumbnailDownloadFinishedEvent event)
    {
        if (belongsEventToCurrentEdition(event.getEditionId()))
        {
            updateDownloadProgressBarAsyncIfNeeded();
        }
    }

    @Subscribe
    public void onPageDownloaded(PageDownloadedEvent event)
    {
        if (belongsEventToCurrentEdition(event.getEditionId()))
        {
            updateDownloadProgressBarAsyncIfNeeded();
        }
    }

    /**
     * Returns false without a cover, so events that arrive before a cover exists are ignored.
     */
    private boolean belongsEventToCurrentEdition(long editionId)
    {
        return mCover != null && editionId == mCover.mEditionId;
    }

    @Subscribe
    public void onWidgetDownloaded(WidgetDownloadedEvent event)
    {
        if (belongsEventToCurrentEdition(event.getEditionId()))
        {
            updateDownloadProgressBarAsyncIfNeeded();
        }
    }

    /**
     * Analytics logs the finish of any edition, before the edition-id check that guards hiding the
     * bar.
     */
    @Subscribe
    public void onEditionDownloadFinished(EditionDownloadFinishedEvent event)
    {
        logFlurryEditionDownloadFinished();
        if (isViewAttached() && belongsEventToCurrentEdition(event.mEditionId))
        {
            getView().hideDownloadProgressBar();
        }
    }

    private void logFlurryEditionDownloadFinished()
    {
        if (mEdition != null)
        {
            AnalyticsHelper.logDownloadFinishedEvent(mEdition);
        }
    }

    @Subscribe
    public void onCompleteEditionDownloadStarted(CompleteEditionDownloadStartedEvent event)
    {
        if (mEdition != null)
        {
            AnalyticsHelper.logDownloadStartedEvent(mEdition);
        }
    }

    @Subscribe
    public void onCompleteEditionDownloadFailed(CompleteEditionDownloadFailedEvent event)
    {
        if (isViewAttached() && belongsEventToCurrentEdition(event.mEditionId))
        {
            getView().hideDownloadProgressBar();
        }
    }

    /**
     * Unless the user keeps unpublished downloads, a failed edition request ends the reader with a
     * toast. With that setting on, nothing happens here.
     */
    @Subscribe
    public void onEditionRequestFailed(EditionRequestFailedEvent event)
    {
        if (isViewAttached() && !PreferencesHelper.shouldKeepUnpublishedDownloads())
        {
            ReaderView view = getView();
            // A pending first-page download would bring back files of the edition just deleted.
            mCompositeSubscription.clear();
            view.toastLong(R.string.toast_edition_not_published);
            view.finishView();
        }
    }

    @Subscribe
    public void onHotzonesMissed(HotzonesMissedEvent event)
    {
        AnalyticsHelper.logReaderEvent("reader_hotzone_highlight", mEdition);
    }

    @Subscribe
    public void onPurchaseSuccess(PurchaseSuccessEvent event)
    {
        toastLongIfAllowed(R.string.toast_purchase_success);
        startEditionDownload();
        handleLogFlurryPurchaseSuccess(event);
    }

    /**
     * The purchase receipt JSON is logged under one event name for cover purchases and under
     * another for every other purchase type.
     */
    private void handleLogFlurryPurchaseSuccess(PurchaseSuccessEvent event)
    {
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("inAppBillingReceipt", event.mReceiptJson);
        if (event.mType == PurchaseType.COVER)
        {
            AnalyticsHelper.logEvent("transaction_purchase_complete", eventMap);
        }
        else
        {
            AnalyticsHelper.logEvent("transaction_subscription_complete", eventMap);
        }
    }

    @Subscribe
    public void onPurchaseFailed(PurchaseFailedEvent event)
    {
        toastLongIfAllowed(R.string.toast_product_invalid);
    }

    @Subscribe
    public void onVoucherCodeSuccess(VoucherCodeSuccessEvent event)
    {
        startEditionDownload();
        AnalyticsHelper.logEvent("transaction_voucher_code_complete",
            "reader");
    }

    @Subscribe
    public void onUserRequestSuccess(UserRequestSuccessEvent event)
    {
        startEditionDownload();
    }

    /**
     * Also reached through this presenter's own deep-link handling after it launches a new reader.
     */
    @Subscribe
    public void onUnregisterEventBus(UnregisterEventBusEvent event)
    {
        tryUnregisterEventBus();
    }

    // endregion
}
