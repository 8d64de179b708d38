/*
 * Drives a reader's navigation panel, whose list shows pages, bookmarks, image widgets, special
 * interests for sharing, or search results, depending on the selected toolbar tab held in
 * mSelectedAdapterType. attachView restores that tab from InstanceStateHelper, configures the
 * view, starts async database loads for the list and the edition, and applies branding flags;
 * detachView saves the tab again. Otto @Subscribe handlers react to toolbar clicks, bookmark
 * changes, page selection, parsed editions and pages, and thumbnail downloads, mostly by reloading
 * the list or updating the view. Async callbacks arrive in any order and check isViewAttached,
 * while mEdition stays null until an edition arrives, so edition-dependent steps skip until then.
 */
package com.zaltafen.pmx_client.mvpviews.readernavigation;

import android.os.AsyncTask;
import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.SearchHelper;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBasePresenter;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkAddedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.BookmarkDeletedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarBookmarksEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarImageGalleryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarPagesEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSearchEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSharingEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OpenReaderNavigationEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageThumbnailDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PagesParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationBookmarkItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationPageItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UnregisterEventBusEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ReaderNavigationPresenter extends MvpPmxBasePresenter<ReaderNavigationView> {

    public static final String LOG_TAG = ReaderNavigationPresenter.class.getSimpleName();
    /**
     * Key under which the selected tab is saved; the stored value is a ToolbarAdapterType constant
     * name, because initSavedInstanceState parses it back with valueOf.
     */
    public static final String STATE_KEY_ADAPTER_TYPE_NAME = "state_key_selected_adapter_type";

    /**
     * Fixed at construction; used for every edition-scoped database query and to filter thumbnail
     * events belonging to other editions.
     */
    private long mEditionId;
    /**
     * Null until loadEditionAsync or an EditionParsedEvent delivers an edition while a view is
     * attached; every reader of it checks for null first.
     */
    private Edition mEdition;
    /**
     * PAGE is the tab used when no saved tab name exists.
     */
    private ToolbarAdapterType mSelectedAdapterType = ToolbarAdapterType.PAGE;

    public ReaderNavigationPresenter(long editionId) {
        mEditionId = editionId;
    }

    @Override
    public void attachView(ReaderNavigationView view) {
        // The base attach has to run first, so that isViewAttached is true for the async callbacks
        // started below.
        super.attachView(view);
        // The saved tab is read before any view setup, so the adapter, title and loader below all
        // match it; the list and edition loads then run in parallel and may finish in either
        // order.
        initSavedInstanceState();
        initViewsNotDependingOnEdition(view);
        loadListItemsAsync();
        loadEditionAsync();
        applyBrandingSettings(view);
    }

    private void initSavedInstanceState() {
        // The current name is passed as the fallback value; a stored string that is not a constant
        // name would make valueOf throw IllegalArgumentException.
        mSelectedAdapterType = ToolbarAdapterType.valueOf(InstanceStateHelper.getInstance().getString(STATE_KEY_ADAPTER_TYPE_NAME, mSelectedAdapterType.name()));
    }

    private void initViewsNotDependingOnEdition(ReaderNavigationView view) {
        view.setListAdapter(mSelectedAdapterType);
        view.setTitle(mSelectedAdapterType);
        view.setSelectedToolbarIcon(mSelectedAdapterType);
        handleSearchInputVisibility(view);
        handleSharingContainerVisiblity(view);
    }

    private void handleSearchInputVisibility(ReaderNavigationView view) {
        if (mSelectedAdapterType == ToolbarAdapterType.SEARCH) {
            view.showSearchInput();
        } else {
            view.hideSearchInput();
        }
    }

    private void handleSharingContainerVisiblity(ReaderNavigationView view) {
        if (mSelectedAdapterType == ToolbarAdapterType.SHARING) {
            view.showSharingContainer();
        } else {
            view.hideSharingContainer();
        }
    }

    private void loadListItemsAsync() {
        // SEARCH starts no load and shows no progress, because its items come only from
        // handleSearchPhrase.
        switch (mSelectedAdapterType) {
            case PAGE:
                showProgressViewIfAllowed();
                loadPagesAsync();
                break;
            case BOOKMARK:
                showProgressViewIfAllowed();
                loadBookmarksAsync();
                break;
            case IMAGE:
                showProgressViewIfAllowed();
                loadImagesAsync();
                break;
            case SHARING:
                showProgressViewIfAllowed();
                loadSpecialInterestsAsync();
                break;
            case SEARCH:
            default:
        }
    }

    private void showProgressViewIfAllowed() {
        if (isViewAttached()) {
            getView().showProgressView();
        }
    }

    private void loadPagesAsync() {
        // The callback may run after the view has detached, which is why it goes through the
        // IfAllowed variant.
        AsyncDatabaseHelper.getPagesOfEdition(mEditionId, new AutomaticInvokerTaskListener<List<Page>>() {
            @Override
            public void onTaskFinished(List<Page> pages) {
                handleShowListItemsIfAllowed(pages);
            }
        });
    }

    /**
     * After the items are shown, the edition's current page is also highlighted, but only on the
     * PAGE tab and once mEdition is known.
     */
    private <Item> void handleShowListItemsIfAllowed(List<Item> items) {
        if (isViewAttached()) {
            handleShowListItems(getView(), items);
            handleSelectPageIndexIfAllowed();
        }
    }

    private <Item> void handleShowListItems(ReaderNavigationView view, List<Item> items) {
        view.showListItems(items);
        handleHideProgressView(view, items);
        handleEmptyTextVisibility(view, items);
    }

    private <Item> void handleHideProgressView(ReaderNavigationView view, List<Item> items) {
        // Equivalent to "not PAGE, or non-empty": an empty PAGE result keeps the progress view
        // until handleAddListItems hides it when a PagesParsedEvent delivers pages, while an empty
        // BOOKMARK result hides it and shows the empty text.
        if ((mSelectedAdapterType == ToolbarAdapterType.PAGE && !items.isEmpty())
                || mSelectedAdapterType != ToolbarAdapterType.PAGE) {
            view.hideProgressView();
        }
    }

    private <Item> void handleEmptyTextVisibility(ReaderNavigationView view, List<Item> items) {
        if (items.isEmpty()) {
            view.showEmptyText(mSelectedAdapterType);
        } else {
            view.hideEmptyText();
        }
    }

    private void handleSelectPageIndexIfAllowed() {
        if (isViewAttached() && mEdition != null && mSelectedAdapterType == ToolbarAdapterType.PAGE) {
            ReaderNavigationView view = getView();
            // The edition's current page index, obtained with 0 as the argument, is highlighted
            // and then scrolled into view.
            handleSelectPageIndex(view, mEdition.getCurrentPageIndex(0));
            view.scrollToSelectedPage();
        }
    }

    private void handleSelectPageIndex(ReaderNavigationView view, int pageIndex) {
        view.handleSelectPageIndex(pageIndex);
    }

    private void loadBookmarksAsync() {
        AsyncDatabaseHelper.getBookmarksOfEdition(mEditionId, new AutomaticInvokerTaskListener<List<Bookmark>>() {
            @Override
            public void onTaskFinished(List<Bookmark> bookmarks) {
                handleShowListItemsIfAllowed(bookmarks);
            }
        });
    }

    private void loadImagesAsync() {
        AsyncDatabaseHelper.getImageWidgetsOfEdition(mEditionId, new AutomaticInvokerTaskListener<List<Widget>>() {
            @Override
            public void onTaskFinished(List<Widget> images) {
                handleShowListItemsIfAllowed(images);
            }
        });
    }

    private void loadSpecialInterestsAsync() {
        AsyncDatabaseHelper.getSpecialInterests(new AutomaticInvokerTaskListener<List<SpecialInterest>>() {
            @Override
            public void onTaskFinished(List<SpecialInterest> specialInterests) {
                handleShowListItemsIfAllowed(specialInterests);
            }
        });
    }

    private void loadEditionAsync() {
        AsyncDatabaseHelper.getEdition(mEditionId, new AutomaticInvokerTaskListener<Edition>() {
            @Override
            public void onTaskFinished(Edition edition) {
                initViewsDependingOnEditionIfAllowed(edition);
            }
        });
    }

    /**
     * The edition is stored only while a view is attached; a result arriving after detach is
     * dropped and mEdition keeps its previous value.
     */
    private void initViewsDependingOnEditionIfAllowed(Edition edition) {
        if (isViewAttached()) {
            mEdition = edition;
            handlePreviewFooterIfNeeded();
            handleJumpToPaymentIconVisibility();
        }
    }

    private void handlePreviewFooterIfNeeded() {
        // Only the PAGE tab is touched here; on other tabs the footer is left as it is.
        if (mEdition != null && mSelectedAdapterType == ToolbarAdapterType.PAGE) {
            if (mEdition.isPreview()) {
                getView().addPreviewFooter(getPreviewFooterPagesCount());
            } else {
                getView().removePreviewFooter();
            }
        }
    }

    private String getPreviewFooterPagesCount() {
        // Difference between the declared page count and the pages held; for example,
        // mNumberOfPages 40 with getPagesCount 8 gives "32".
        return String.valueOf(mEdition.mNumberOfPages - mEdition.getPagesCount());
    }

    private void handleJumpToPaymentIconVisibility() {
        // Unlike the footer, this icon depends only on the edition being a preview, not on the
        // selected tab.
        if (mEdition != null && mEdition.isPreview()) {
            getView().showJumpToPaymentIcon();
        } else {
            getView().hideJumpToPaymentIcon();
        }
    }

    private void applyBrandingSettings(ReaderNavigationView view) {
        // Each flag only hides an icon when false; nothing in this class shows these icons again,
        // so they start visible.
        if (!Branding.getBoolean("search_enabled")) {
            view.hideSearchIcon();
        }

        if (!Branding.getBoolean("bookmarks_enabled")) {
            view.hideBookmarkIcon();
        }

        if (!Branding.getBoolean("reader_image_gallery_enabled")) {
            view.hideImageGalleryIcon();
        }

        if (!Branding.getBoolean("help_enabled")) {
            view.hideHelpIcon();
        }

        applyBrandingSettingsForSharing(view);
    }

    private void applyBrandingSettingsForSharing(ReaderNavigationView view) {
        // The Facebook and email buttons are checked only when sharing as a whole is enabled;
        // otherwise only the sharing icon is hidden.
        if (Branding.getBoolean("sharing_enabled")) {
            applyBrandingSettingsForEnabledSharing(view);
        } else {
            view.hideSharingIcon();
        }
    }

    private void applyBrandingSettingsForEnabledSharing(ReaderNavigationView view) {
        if (!Branding.getBoolean("sharing_facebook_enabled")) {
            view.hideShareFacebookButton();
        }

        if (!Branding.getBoolean("sharing_email_enabled")) {
            view.hideShareEmailButton();
        }
    }

    public ToolbarAdapterType getSelectedAdapterType() {
        return mSelectedAdapterType;
    }

    public void handleSearchPhrase(String searchPhrase) {
        // Phrases of 0 to 2 characters get a toast and no search, while "abc" (length 3) searches;
        // a null phrase would throw NullPointerException here.
        if (searchPhrase.length() > 2) {
            doSearchAsync(searchPhrase);
        } else {
            toastLong(R.string.toast_search_phrase_not_valid);
        }
    }

    private void doSearchAsync(final String searchPhrase) {
        // Logged before the search starts, with mEdition possibly still null.
        AnalyticsHelper.logReaderSearchEvent(mEdition, searchPhrase);
        Utils.executeBackgroundTask(new AsyncTask<Void, Void, List<SearchResult>>() {
            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the main thread before the background query, so the
                // progress view is shown and the empty text cleared from here.
                if (isViewAttached()) {
                    ReaderNavigationView view = getView();
                    view.showProgressView();
                    view.hideEmptyText();
                }
            }

            @Override
            protected List<SearchResult> doInBackground(Void... params) {
                // The search query runs on the background thread, scoped to mEditionId.
                SearchHelper helper = new SearchHelper();
                return helper.getSearchResultsOfEdition(mEditionId, searchPhrase);
            }

            @Override
            protected void onPostExecute(List<SearchResult> searchResults) {
                if (isViewAttached()) {
                    ReaderNavigationView view = getView();
                    // handleShowListItems picks the progress and empty-text handling from the
                    // current tab, so the explicit hide below also covers an empty result when the
                    // tab is PAGE.
                    handleShowListItems(view, searchResults);
                    view.hideProgressView();
                }
            }
        });
    }

    private void toastLong(int messageResourceId) {
        if (isViewAttached()) {
            getView().toastMessageLong(messageResourceId);
        }
    }

    @Override
    public void detachView(boolean retainInstance) {
        // Saving after the base detach stores the current tab, which the next attachView restores.
        super.detachView(retainInstance);
        saveInstanceState();
    }

    @Override
    public void tryRegisterEventBus() {
        super.tryRegisterEventBus();
    }

    @Override
    public void tryUnregisterEventBus() {
        super.tryUnregisterEventBus();
    }

    private void saveInstanceState() {
        InstanceStateHelper.getInstance().putString(STATE_KEY_ADAPTER_TYPE_NAME, mSelectedAdapterType.name());
    }

    @Subscribe
    public void onClickToolbarSearch(OnClickToolbarSearchEvent event) {
        handleToolbarIconClickedIfAllowed(ToolbarAdapterType.SEARCH);
    }

    private void handleToolbarIconClickedIfAllowed(ToolbarAdapterType adapterType) {
        if (isViewAttached()) {
            handleToolbarIconClicked(adapterType);
        }
    }

    private void handleToolbarIconClicked(ToolbarAdapterType adapterType) {
        // The field is set first so that every helper below reads the new tab; the empty text is
        // cleared before the new load decides it again.
        mSelectedAdapterType = adapterType;
        ReaderNavigationView view = getView();
        view.hideEmptyText();
        view.setListAdapter(mSelectedAdapterType);
        view.setTitle(mSelectedAdapterType);
        view.setSelectedToolbarIcon(mSelectedAdapterType);
        handleSearchInputVisibility(view);
        handleSharingContainerVisiblity(view);
        handlePreviewFooterViewVisibility(view);
        loadListItemsAsync();
    }

    private void handlePreviewFooterViewVisibility(ReaderNavigationView view) {
        // Unlike handlePreviewFooterIfNeeded, this removes the footer whenever the tab is not PAGE
        // or the edition is missing or not a preview.
        if (mEdition != null && mEdition.isPreview() && mSelectedAdapterType == ToolbarAdapterType.PAGE) {
            view.addPreviewFooter(getPreviewFooterPagesCount());
        } else {
            view.removePreviewFooter();
        }
    }

    @Subscribe
    public void onClickToolbarPages(OnClickToolbarPagesEvent event) {
        handleToolbarIconClickedIfAllowed(ToolbarAdapterType.PAGE);
    }

    @Subscribe
    public void onClickToolbarBookmarks(OnClickToolbarBookmarksEvent event) {
        handleToolbarIconClickedIfAllowed(ToolbarAdapterType.BOOKMARK);
    }

    @Subscribe
    public void onClickToolbarImageGallery(OnClickToolbarImageGalleryEvent event) {
        handleToolbarIconClickedIfAllowed(ToolbarAdapterType.IMAGE);
    }

    @Subscribe
    public void onClickToolbarSharing(OnClickToolbarSharingEvent event) {
        handleToolbarIconClickedIfAllowed(ToolbarAdapterType.SHARING);
    }

    @Subscribe
    public void onClickBookmarkItem(ReaderNavigationBookmarkItemClickEvent event) {
        if (isViewAttached()) {
            toggleBookmark(event.mBookmark);
        }
    }

    private void toggleBookmark(Bookmark bookmark) {
        // The view's delete mode decides whether a click deletes the bookmark or navigates to its
        // page.
        if (getView().isInDeleteMode()) {
            tryDeleteBookmark(bookmark);
        } else {
            tryGoToPage(bookmark);
        }
    }

    private void tryDeleteBookmark(Bookmark bookmark) {
        // Exceptions from the deletion call, checked or not, are logged and the list stays
        // unchanged.
        try {
            deleteBookmarkAsync(bookmark);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryDeleteBookmark ::", e);
        }
    }

    private void deleteBookmarkAsync(Bookmark bookmark) throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
        AsyncDatabaseHelper.deleteBookmark(bookmark, new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void nothing) {
                // After deletion the list is reloaded and a BookmarkDeletedEvent is posted; if
                // this presenter is registered on the bus, its own onBookmarkDeleted receives it
                // too and reloads bookmarks again on the BOOKMARK tab.
                loadListItemsAsync();
                EventBusProvider.getInstance().post(new BookmarkDeletedEvent());
            }
        });
    }

    private void tryGoToPage(Bookmark bookmark) {
        try {
            goToPage(bookmark);
        } catch (PageNotFoundException e) {
        }
    }

    private void goToPage(Bookmark bookmark) throws PageNotFoundException {
        // Navigation is posted as an event carrying the bookmark's page index; another subscriber
        // performs the actual page change.
        EventBusProvider.getInstance().post(new ReaderNavigationPageItemClickEvent(bookmark.getPageIndex()));
    }

    @Subscribe
    public void onPageSelected(PageSelectedEvent event) {
        if (isViewAttached()) {
            // The view highlights the page first, then the index is recorded on mEdition, if
            // loaded, so later selections and PagesParsedEvents start from it.
            handleSelectPageIndex(getView(), event.mPageIndex);
            setCurrentPageToEdition(event.mPageIndex);
        }
    }

    private void setCurrentPageToEdition(int pageIndex) {
        if (mEdition != null) {
            mEdition.setCurrentPage(pageIndex);
        }
    }

    @Subscribe
    public void onOpenReaderNavigation(OpenReaderNavigationEvent event) {
        // Opening the panel scrolls to the selected page on the PAGE tab, or reloads bookmarks and
        // leaves delete mode on the BOOKMARK tab; other tabs do nothing.
        if (mSelectedAdapterType == ToolbarAdapterType.PAGE) {
            scrollToSelectedPageIfAllowed();
        } else if (mSelectedAdapterType == ToolbarAdapterType.BOOKMARK) {
            refreshBookmarksIfNeeded();
            setDeleteModeIfAllowed(false);
        }
    }

    private void scrollToSelectedPageIfAllowed() {
        if (isViewAttached()) {
            getView().scrollToSelectedPage();
        }
    }

    private void setDeleteModeIfAllowed(boolean deleteMode) {
        if (isViewAttached()) {
            getView().setDeleteMode(deleteMode);
        }
    }

    @Subscribe
    public void onBookmarkAdded(BookmarkAddedEvent event) {
        refreshBookmarksIfNeeded();
    }

    private void refreshBookmarksIfNeeded() {
        // Bookmark changes reload the list only while the BOOKMARK tab is shown.
        if (mSelectedAdapterType == ToolbarAdapterType.BOOKMARK) {
            loadBookmarksAsync();
        }
    }

    @Subscribe
    public void onBookmarkDeleted(BookmarkDeletedEvent event) {
        refreshBookmarksIfNeeded();
    }

    @Subscribe
    public void onEditionParsed(EditionParsedEvent event) {
        // Order matters: the current page is copied from the old mEdition to the new edition
        // before initViewsDependingOnEditionIfAllowed replaces mEdition; reversed, the new edition
        // would copy its own page. The list is then cleared, and onPagesParsed appends pages
        // afterwards.
        trySetCurrentPageToEditionIfNeeded(event.mEdition);
        initViewsDependingOnEditionIfAllowed(event.mEdition);
        if (isViewAttached()) {
            getView().clearListItems();
        }
    }

    private void trySetCurrentPageToEditionIfNeeded(Edition edition) {
        try {
            setCurrentPageToEditionIfNeeded(edition);
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, " :: trySetCurrentPageToEditionIfNeeded :: ", e);
        }
    }

    // Carries the current page of the previously loaded edition over to the given one.
    private void setCurrentPageToEditionIfNeeded(Edition edition) throws PageNotFoundException {
        // Nothing is copied when either edition is null, such as on the first parse before any
        // load finished.
        if (mEdition != null && edition != null) {
            edition.setCurrentPage(mEdition.getCurrentPage());
        }
    }

    @Subscribe
    public void onPagesParsed(PagesParsedEvent event) {
        // Parsed pages are appended to the current list, not replacing it, and the progress view
        // is hidden regardless of tab.
        handleAddListItemsIfAllowed(event.mPages);
        if (mEdition != null) {
            // The page selected in the view, or the edition's own index when no view is attached,
            // is written back to the edition.
            mEdition.setCurrentPage(getCurrentPageIndex());
        }
    }

    private <Item> void handleAddListItemsIfAllowed(List<Item> items) {
        if (isViewAttached()) {
            handleAddListItems(getView(), items);
        }
    }

    private <Item> void handleAddListItems(ReaderNavigationView view, List<Item> items) {
        view.addListItems(items);
        view.hideProgressView();
        handleEmptyTextVisibility(view, items);
    }

    private int getCurrentPageIndex() {
        // Attached view: its selected index; detached with an edition: the edition's
        // getCurrentPageIndex(0); detached without an edition: 0.
        return isViewAttached() ? getView().getSelectedPageIndex() : mEdition != null ?
                mEdition.getCurrentPageIndex(0) : 0;
    }

    @Subscribe
    public void onPageThumbnailDownloadFinished(PageThumbnailDownloadFinishedEvent event) {
        tryHandleRefreshVisiblePages(event);
    }

    private void tryHandleRefreshVisiblePages(PageThumbnailDownloadFinishedEvent event) {
        // Any exception is logged with its message only, without the stack trace.
        try {
            handleRefreshVisiblePages(event);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandleRefreshVisiblePages ::" + e.getMessage());
        }
    }

    private void handleRefreshVisiblePages(PageThumbnailDownloadFinishedEvent event) throws EditionNotFoundException, PageNotFoundException {
        // Refreshes only when attached, on the PAGE tab, and for a thumbnail of this presenter's
        // edition; events for other editions are ignored.
        if (isViewAttached() && mSelectedAdapterType == ToolbarAdapterType.PAGE && event.getEditionId() == mEditionId) {
            getView().refreshVisiblePages(event.getFileId());
        }
    }

    @Subscribe
    public void onUnregisterEventBus(UnregisterEventBusEvent event) {
        // After this runs, no @Subscribe handler here receives events until the presenter
        // registers on the bus again.
        tryUnregisterEventBus();
    }
}
