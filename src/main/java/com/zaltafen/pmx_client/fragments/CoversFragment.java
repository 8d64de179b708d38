/*
 * Shows a kiosk grid of edition covers, read from the local database through asynchronous helpers
 * and refreshed from the network by an updater that reports back through a listener. initViews
 * wires the sliding menu, the promotion presenter, the swipe layout, the filter title and the grid
 * adapter first. It then loads the category selection; once that returns, promotion elements load,
 * and only after them the covers. The filter mode and the current category selection are shared
 * state that decide what every later reload fetches. The swipe-refresh spinner serves as the
 * progress indicator, bus events drive refreshes, filters and cover opening, and an edit mode
 * selects covers to share as PDF or delete.
 */
package com.zaltafen.pmx_client.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.adapters.CoversGridAdapter;
import com.zaltafen.pmx_client.adapters.PromotionViewPagerAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseAdapterViewWithHeaderAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseEditableImageAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.EditMode;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseEditableGridFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.CoversGridOnScrollListener;
import com.zaltafen.pmx_client.listener.OpenCoverHelper;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.presenters.PromotionElementsPresenter;
import com.zaltafen.pmx_client.updaters.CoversUpdater;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DeletionHelper;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;
import com.zaltafen.pmx_client.utils.inappbilling.AmazonInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledAtTopEvent;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledToBottomEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CompleteEditionDownloadFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDidNotChangeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadCancelledEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionParsedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EnableEditButtonsEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterAppliedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterResettedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.LongPressCoverEvent;
import com.zaltafen.pmx_client.utils.ottoevents.NetworkChangedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OpenCoverEvent;
import com.zaltafen.pmx_client.utils.ottoevents.RefreshCoversAdapterEvent;
import com.zaltafen.pmx_client.views.SwapIconView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid fragment over Cover items; the base class receives the layout resource and the id of the
 * grid view it manages.
 */
public class CoversFragment extends BaseEditableGridFragment<Cover> {

    private static final String LOG_TAG = CoversFragment.class.getSimpleName();

    /**
     * instantiateWithArgs stores the FilterMode constant name under this key, and initArguments
     * turns it back into an enum with valueOf, so the stored string must match a constant exactly.
     */
    private static final String BUNDLE_KEY_FILTER_MODE_NAME = "bundle_key_filter_mode_name";

    /**
     * Converts 45 density-independent pixels to pixels once, when the class loads. At density 2.0
     * this is 90; at 1.5 it is 67, because the int cast truncates 67.5.
     */
    public static final int COVERS_TOP_OFFSET = (int) (45 * PMXApplication.getDisplayMetrics().density);

    /**
     * Stays null until the first asynchronous category lookup finishes. Reloads and filter
     * handlers that dereference it depend on that lookup having completed.
     */
    private CategorySelection mCurrentCategorySelection;

    /**
     * Used when the fragment has no arguments; showAllCovers, showDownloadedCovers and
     * showCoversOfCurrentCategorySelectionAsync change it at runtime.
     */
    private FilterMode mFilterMode = FilterMode.CATEGORY_SELECTION;
    /**
     * NONE outside edit mode; shouldSelectCover and isInEditMode read it.
     */
    private EditMode mEditMode = EditMode.NONE;

    private View mLayout;
    private View mFilterTitleContainer;
    /**
     * Caches the last translation applied to the filter title. The start value of -1 ensures the
     * first real position, including 0, is applied.
     */
    private int mFilterTitleContainerY = -1;
    private SlidingMenu mSlidingMenu;
    private SwipeRefreshLayout mRefreshLayout;

    private CoversGridAdapter mGridAdapter;
    private CoversGridOnScrollListener mOnScrollListener;

    private PromotionElementsPresenter mPromotionElementsPresenter;

    public CoversFragment() {
        super(R.layout.covers_fragment, R.id.covers_grid);
    }

    /**
     * Builds the fragment through Fragment.instantiate and keeps the filter mode in the arguments
     * bundle, so it survives recreation. A name that is not a FilterMode constant makes onCreate
     * throw from valueOf, and a null name throws a NullPointerException there.
     */
    public static CoversFragment instantiateWithArgs(Context context, String filterModeName) {
        CoversFragment coversFragment = (CoversFragment) instantiate(context, CoversFragment.class.getName());
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_FILTER_MODE_NAME, filterModeName);
        coversFragment.setArguments(args);
        return coversFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the arguments right after the base setup. Without an arguments bundle, mFilterMode
        // keeps its CATEGORY_SELECTION default.
        initArguments();
    }

    private void initArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            mFilterMode = FilterMode.valueOf(arguments.getString(BUNDLE_KEY_FILTER_MODE_NAME));
        }
    }

    /**
     * Order matters here. The presenter must exist before scroll callbacks query its header
     * height. The refresh layout must exist before the scroll listener is built with it. The
     * adapter must exist before the async chain adds a scroll callback and fills it with covers.
     */
    @Override
    protected void initViews(View layout) {
        super.initViews(layout);
        mLayout = layout;
        initSlidingMenu();
        initPromotionElementsPresenter();
        initSwipeRefreshLayout();
        initKioskFilterTitle();
        initCoversGridAdapter();
        initViewsDependingOnFilterModeAndCategorySelectionAsync();
    }

    private void initSlidingMenu() {
        // Casting the host to MainActivity throws ClassCastException if another activity hosts
        // this fragment.
        MainActivity mainActivity = (MainActivity) getActivity();
        mSlidingMenu = mainActivity.getSlidingMenu();
    }

    private void initPromotionElementsPresenter() {
        mPromotionElementsPresenter = new PromotionElementsPresenter();
    }

    private void initSwipeRefreshLayout() {
        mRefreshLayout = (SwipeRefreshLayout) mLayout.findViewById(R.id.covers_grid_swipe_refresh_layout);
        // The old SwipeRefreshLayout API takes four color resources and cycles through them; here
        // two colors alternate.
        mRefreshLayout.setColorScheme(R.color.kiosk_covers_title, R.color.active, R.color.kiosk_covers_title, R.color.active);
        // Pulling to refresh is off at this point. The layout is used as the progress indicator
        // through setRefreshing and is handed to the scroll listener.
        mRefreshLayout.setEnabled(false);
    }

    /**
     * The title container lives in the activity's layout, not the fragment's. When no activity is
     * attached it stays null, and every position or visibility update checks for null first.
     */
    private void initKioskFilterTitle() {
        Activity activity = getActivity();
        if (activity != null) {
            mFilterTitleContainer = activity.findViewById(R.id.kiosk_filter_title_container);
        }
    }

    /**
     * Sets the top offset before the adapter is wrapped for animation, then attaches the scroll
     * listener to the grid.
     */
    private void initCoversGridAdapter() {
        mGridAdapter = new CoversGridAdapter(mGridView);
        mGridAdapter.setTopOffset(COVERS_TOP_OFFSET);
        initSwingBottomInAnimation();
        initOnScrollListener();
    }

    /**
     * Each callback moves the filter title with the grid's scroll offset; one is added every time
     * a category selection finishes loading.
     */
    private BaseAdapterViewWithHeaderAdapter.ScrollCallback createGridScrollCallback() {
        return new BaseAdapterViewWithHeaderAdapter.ScrollCallback() {
            @Override
            public void onScrollChanged(int scrollOffset) {
                setKioskFilterTitleTranslationY(scrollOffset);
            }
        };
    }

    /**
     * Example with a 200 px header: an offset of 50 gives a translation of -50 and a title
     * position of 150. An offset of 300 is clamped to -200, giving 0. With a visible header and an
     * empty adapter, the title sits at 200, below the header. With a hidden header it sits at 0.
     */
    private void setKioskFilterTitleTranslationY(int scrollOffset) {
        int promotionElementsViewHeight = mPromotionElementsPresenter.getPromotionHeaderHeight();

        int translationY;
        if (scrollOffset <= promotionElementsViewHeight) {
            translationY = -scrollOffset;
        } else {
            translationY = -promotionElementsViewHeight;
        }

        if (mPromotionElementsPresenter.isPromotionHeaderVisible()) {
            if (mGridAdapter.getCount() == 0) {
                setKioskFilterTitlePosition(promotionElementsViewHeight);
            } else {
                setKioskFilterTitlePosition(promotionElementsViewHeight + translationY);
            }
        } else {
            setKioskFilterTitlePosition(0);
        }
    }

    private void setKioskFilterTitlePosition(int y) {
        // Skips the work when the container is missing or y is unchanged, so repeated scroll
        // events with the same offset cost nothing. Every real change also makes the container
        // visible.
        if (mFilterTitleContainer != null && y != mFilterTitleContainerY) {
            showFilterTitleContainer();
            mFilterTitleContainer.setTranslationY(y);
            mFilterTitleContainerY = y;
        }
    }

    private void showFilterTitleContainer() {
        mFilterTitleContainer.setVisibility(View.VISIBLE);
    }

    private void initOnScrollListener() {
        // One object serves as both scroll and touch listener. It starts with the filter mode at
        // init time; later changes reach it through setFilterMode and setCategoryAndFilterMode.
        mOnScrollListener = new CoversGridOnScrollListener(mRefreshLayout, mFilterMode);
        mGridView.setOnScrollListener(mOnScrollListener);
        mGridView.setOnTouchListener(mOnScrollListener);
    }

    private void initSwingBottomInAnimation() {
        // The grid receives the animating wrapper, while mGridAdapter is kept for all data calls.
        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(mGridAdapter);
        animationAdapter.setAbsListView(mGridView);
        mGridView.setAdapter(animationAdapter);
    }

    /**
     * ALL_EDITIONS loads the selection from an empty id list. Every other mode loads it from the
     * id stored in preferences.
     */
    private void initViewsDependingOnFilterModeAndCategorySelectionAsync() {
        if (mFilterMode == FilterMode.ALL_EDITIONS) {
            initViewsDependingOnAllCategorySelectionAsync();
        } else {
            initViewsDependingOnCurrentCategorySelectionAsync();
        }
    }

    private void initViewsDependingOnAllCategorySelectionAsync() {
        AsyncDatabaseHelper.getCategorySelection(
                new ArrayList<>(),
                createGetCategorySelectionListener()
        );
    }

    private void initViewsDependingOnCurrentCategorySelectionAsync() {
        AsyncDatabaseHelper.getCategorySelection(
                PreferencesHelper.getCurrentCategorySelectionId(),
                createGetCategorySelectionListener()
        );
    }

    /**
     * Success and failure lead to the same initialization. On failure, a selection without
     * categories lets the grid and header still set up.
     */
    @NonNull
    private AutomaticInvokerTaskListener<CategorySelection> createGetCategorySelectionListener() {
        return new AutomaticInvokerTaskListener<CategorySelection>() {
            @Override
            public void onTaskFinished(CategorySelection categorySelection) {
                initViewsDependingOnCategorySelection(categorySelection);
            }

            @Override
            public void onTaskFailed(Exception e) {
                initViewsDependingOnCategorySelection(CategorySelection.createWithoutCategories());
            }
        };
    }

    /**
     * The filter params are carried over before the field is overwritten, because
     * prepareCategorySelectionForAllCoversIfNeeded reads the old selection.
     * handleUpdateOnScrollListener runs right after the assignment, so its id check compares the
     * selection with itself. The network refresh comes last.
     */
    private void initViewsDependingOnCategorySelection(CategorySelection categorySelection) {
        prepareCategorySelectionForAllCoversIfNeeded(categorySelection);
        mCurrentCategorySelection = categorySelection;
        handleUpdateOnScrollListener(mCurrentCategorySelection);
        initViewsDependingOnCurrentCategorySelection();
        tryRequestCoversUpdateIfNetwork(mCurrentCategorySelection);
    }

    private void prepareCategorySelectionForAllCoversIfNeeded(CategorySelection categorySelection) {
        // Only when switching to all editions, and only after a first selection exists, does the
        // new selection take over the previous filter params. On the very first load nothing is
        // copied.
        if (mFilterMode == FilterMode.ALL_EDITIONS && mCurrentCategorySelection != null) {
            categorySelection.setFilterParams(mCurrentCategorySelection.getFilterParams());
        }
    }

    /**
     * Example: an update started for selection 3 finishes after the user switched to selection 5.
     * The ids differ, so the scroll listener keeps selection 5.
     */
    private void handleUpdateOnScrollListener(CategorySelection categorySelectionToUpdate) {
        // ensure that the actual category selection didn't change
        if (categorySelectionToUpdate.getId() == mCurrentCategorySelection.getId()) {
            mOnScrollListener.setCategoryAndFilterMode(categorySelectionToUpdate, mFilterMode);
        }
    }

    /**
     * The scroll callback is registered before the promotion elements load. Title positioning then
     * works once the header and covers appear.
     */
    private void initViewsDependingOnCurrentCategorySelection() {
        mGridAdapter.addScrollCallback(createGridScrollCallback());
        handlePromotionHeaderVisibilityAsync();
    }

    /**
     * Covers are loaded only after the promotion elements are handled. The header and its height
     * are therefore set up before the grid fills.
     */
    private void handlePromotionHeaderVisibilityAsync() {
        AsyncDatabaseHelper.getPromotionElements(
                         new AutomaticInvokerTaskListener<List<PromotionElement>>() {
                    @Override
                    public void onTaskFinished(List<PromotionElement> promotionElements) {
                        // The kiosk may have replaced this fragment meanwhile (topics, search
                        // results); a removed fragment has no header or grid to fill.
                        if (!isAdded()) {
                            return;
                        }
                        handlePromotionHeaderVisibility(promotionElements);
                        setCoversToGridAdapterAsync();
                    }
                }
        );
    }

    /**
     * Reads mCurrentCategorySelection when called, not when the task finishes.
     */
    private void setCoversToGridAdapterAsync() {
        getCoversAsync(
                 mCurrentCategorySelection,
                        new AutomaticInvokerTaskListener<List<Cover>>() {

                    @Override
                    public void onTaskFinished(List<Cover> covers) {
                        mGridAdapter.setCovers(covers);
                    }
                }
        );
    }

    /**
     * Every cover query goes through here with mFilterMode as it is at call time. Changing the
     * mode before a reload changes which covers come back.
     */
    private void getCoversAsync(CategorySelection categorySelection, AutomaticInvokerTaskListener<List<Cover>> listener) {
        AsyncDatabaseHelper.getCovers(mFilterMode, categorySelection, listener);
    }

    private void handlePromotionHeaderVisibility(List<PromotionElement> promotionElements) {
        // The presenter is reinitialized each time the header is handled, with a new pager adapter
        // for the given elements. The setters and the listener must be in place before
        // handlePromotionHeaderVisibility, which reports back through that listener.
        mPromotionElementsPresenter.init(
                mLayout,
                mGridAdapter,
                new PromotionViewPagerAdapter(
                        mContext,
                        getChildFragmentManager(),
                        promotionElements
                )
        );
        mPromotionElementsPresenter.setFilterMode(mFilterMode);
        mPromotionElementsPresenter.setSlidingMenu(mSlidingMenu);
        mPromotionElementsPresenter.setListener(createPromotionElementsPresenterListener());
        mPromotionElementsPresenter.handlePromotionHeaderVisibility(promotionElements);
    }

    /**
     * When the header hides, the title moves back to 0. After visibility is handled, the title may
     * be shown and the progress target updated.
     */
    private PromotionElementsPresenter.Listener createPromotionElementsPresenterListener() {
        return new PromotionElementsPresenter.Listener() {
            @Override
            public void onHide() {
                setKioskFilterTitlePosition(0);
            }

            @Override
            public void onVisibilityHandled(boolean shouldUseContentOffset) {
                handleShowKioskFilterTitleContainer(shouldUseContentOffset);
                handleSetProgressViewEndTarget();
            }
        };
    }

    private void handleShowKioskFilterTitleContainer(boolean shouldUseContentOffset) {
        // Shows the title when no content offset is used, or when one is used and the title is
        // already moved down, with a translation above 0. In both cases the filter overlay must
        // not be visible. Example: a content offset with a translation of 0 leaves visibility
        // unchanged.
        if (mFilterTitleContainer != null
                && (shouldUseContentOffset && mFilterTitleContainer.getTranslationY() > 0 || !shouldUseContentOffset)
                && !isFilterOverlayFragmentVisible()) {
            showFilterTitleContainer();
        }
    }

    private boolean isFilterOverlayFragmentVisible() {
        return UiUtils.isFilterOverlayFragmentVisible(getFragmentManager());
    }

    private void handleSetProgressViewEndTarget() {
        // getResources needs an attached fragment, so the method does nothing while detached or
        // before the views exist.
        if (mFilterTitleContainer != null && mRefreshLayout != null && isAdded()) {
            int end = (int) (
                    mFilterTitleContainer.getTranslationY() +
                    getResources().getDimension(R.dimen.covers_fragment_progress_indicator_top_offset)
            );
            // support-v4 19.1.0 draws its progress bar along the top edge: it has no end target to set.
        }
    }

    /**
     * When offline, no update is requested and the grid keeps what the database holds.
     */
    private void tryRequestCoversUpdateIfNetwork(CategorySelection categorySelection) {
        if (NetworkHelper.isNetworkAvailable()) {
            tryRequestCoversUpdate(categorySelection);
        }
    }

    private void tryRequestCoversUpdate(CategorySelection categorySelection) {
        try {
            requestCoversUpdate(categorySelection);
        } catch (CategoryNotFoundException e) {
            // A missing category is logged, and the progress indicator started inside
            // requestCoversUpdate is dismissed, because no listener will run.
            Log.e(LOG_TAG, ":: tryRequestCoversUpdate ::", e);
            dismissProgressDialogIfNeeded();
        }
    }

    /**
     * The spinner starts before the updater is created. If creating it or requesting the update
     * throws, the catch in tryRequestCoversUpdate stops the spinner again.
     */
    private void requestCoversUpdate(CategorySelection categorySelection) throws CategoryNotFoundException {
        showProgressDialog();
        new CoversUpdater(
                categorySelection,
                createUpdateListener(categorySelection)
        ).requestUpdate();
    }

    /**
     * The captured selection is the one the update was started for; it lets stale results be
     * dropped. Every callback except onJsonParsed ends by stopping the spinner.
     */
    private UpdateListener<CoversContainer> createUpdateListener(final CategorySelection categorySelection) {
        return new UpdateListener<CoversContainer>() {
            @Override
            public void onDatabaseUpdated(CoversContainer coversContainer) {
                // The grid reloads only if the selection is still current. Then the scroll
                // listener is updated and Amazon billing refreshed, and the spinner stops last.
                setCoversAsyncIfNeeded(categorySelection);
                handleUpdateOnScrollListener(categorySelection);
                refreshAmazonIabProductsIfNeeded();
                dismissProgressDialogIfNeeded();
            }

            @Override
            public void onDatabaseUpdateFailed() {
                toastLong(R.string.toast_error_persisting_covers_failed);
                dismissProgressDialogIfNeeded();
            }

            @Override
            public void onJsonParsed(CoversContainer coversContainer) {

            }

            @Override
            public void onResponseFailed(String errorMessage) {
                handleCoversUpdateResponseFailed(errorMessage);
                dismissProgressDialogIfNeeded();
            }

            @Override
            public void onNothingDidChange() {
                dismissProgressDialogIfNeeded();
            }
        };
    }

    /**
     * Example: an update for selection 3 finishes while selection 5 is current. 3 differs from 5,
     * so the grid keeps showing selection 5's covers.
     */
    private void setCoversAsyncIfNeeded(CategorySelection categorySelection) {
        // ensure that the actual category selection didn't change
        if (categorySelection.getId() == mCurrentCategorySelection.getId()) {
            setCoversAsync(categorySelection);
        }
    }

    private void refreshAmazonIabProductsIfNeeded() {
        // Of the billing helpers, only the Amazon one is reinitialized here; any other helper is
        // left as is.
        InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        // only amazon subscriptions need a refresh after covers update
        if (inAppBillingHelper instanceof AmazonInAppBillingHelper) {
            inAppBillingHelper.initInAppBilling();
        }
    }

    private void handleCoversUpdateResponseFailed(String errorMessage) {
        toastLong(R.string.toast_error_fetching_covers, errorMessage);
    }

    private void dismissProgressDialogIfNeeded() {
        // Stops the spinner only if it is running, so calling this from several callbacks does no
        // harm.
        if (isProgressDialogShowing()) {
            dismissProgressDialog();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        // The presenter is resumed and bus subscriptions registered only between onResume and
        // onPause. This relies on initViews having created the presenter.
        super.onResume();
        mPromotionElementsPresenter.onResume();
        tryRegisterEventBus();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPromotionElementsPresenter.onPause();
        tryUnregisterEventBus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Reloads the current selection's covers but keeps the loaded images. It runs when the reader
     * returns and when a download is cancelled outside downloaded mode.
     */
    public void refreshCoversDataExceptImagesAsync() {
        getCoversAsync(
                        mCurrentCategorySelection,
                        new AutomaticInvokerTaskListener<List<Cover>>() {
                    @Override
                    public void onTaskFinished(List<Cover> covers) {
                    mGridAdapter.refreshCoversDataExceptImages(covers);
                    }
                }
        );
    }

    @Override
    public BaseEditableImageAdapter<Cover> getGridAdapter() {
        return mGridAdapter;
    }

    /**
     * Outside edit mode, a long press pre-selects the pressed cover, posts the edit-button state
     * and a LongPressCoverEvent, and consumes the press. In edit mode the base class handles it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!mGridAdapter.isInEditMode()) {
            handlePreSelectCover(position);
            handleInvokeEnableEditButtons();
            EventBusProvider.getInstance().post(new LongPressCoverEvent());
            return true;
        }
        return super.onItemLongClick(parent, view, position, id);
    }

    private void handlePreSelectCover(int position) {
        Cover cover = mGridAdapter.getItem(position);
        cover.setSelected(shouldPreSelectCover(cover));
    }

    /**
     * Deletion enabled with PDF sharing off selects a downloaded cover. Deletion off with sharing
     * on selects a sharable cover. If both or neither are enabled, nothing is pre-selected.
     */
    private boolean shouldPreSelectCover(Cover cover) {
        Boolean isDeletionModeEnabled = Branding.getBoolean("deletion_mode_enabled");
        boolean isPdfShareViaEmailEnabled = PreferencesHelper.isPdfShareViaEmailEnabled();
        return isDeletionModeEnabled && !isPdfShareViaEmailEnabled && cover.isDownloaded() ||
               !isDeletionModeEnabled && isPdfShareViaEmailEnabled && cover.isPdfSharable();
    }

    @Override
    public void onItemClickInEditMode(View view, Cover cover) {
        handleSetCoverSelectedIfNeeded(view, cover);
    }

    private void handleSetCoverSelectedIfNeeded(View view, Cover cover) {
        if (shouldSelectCover(cover)) {
            handleSetCoverSelected(view, cover);
        }
    }

    /**
     * PDF_SHARING allows only sharable covers and DELETION only downloaded ones; with NONE no
     * cover can be selected.
     */
    private boolean shouldSelectCover(Cover cover) {
        return (mEditMode == EditMode.PDF_SHARING && cover.isPdfSharable()) ||
               (mEditMode == EditMode.DELETION && cover.isDownloaded());
    }

    /**
     * The model flag is flipped before the edit-button event is posted, because that event counts
     * the adapter's selected covers.
     */
    private void handleSetCoverSelected(View coverView, Cover cover) {
        boolean isSelected = cover.isSelected();
        cover.setSelected(!isSelected);
        swapSelectedIcon(coverView, !isSelected);
        handleInvokeEnableEditButtons();
    }

    private void swapSelectedIcon(View view, boolean isSelected) {
        SwapIconView swapIconView = (SwapIconView) view.findViewById(R.id.covers_grid_item_selected_icon);
        // A selected cover shows the filled checkmark, and an unselected one the outline.
        swapIconView.swap(isSelected ? R.string.icon_circle_checkmark_filled : R.string.icon_circle_checkmark);
    }

    private void handleInvokeEnableEditButtons() {
        // Posts true when at least one cover is selected, false when none is.
        EventBusProvider.getInstance().post(new EnableEditButtonsEvent(!mGridAdapter.getSelectedCovers().isEmpty()));
    }

    /**
     * The base class's progress dialog is replaced by the swipe spinner. Nothing happens while the
     * fragment is not added, since resources cannot be read then.
     */
    @Override
    protected void showProgressDialog() {
        if (isAdded()) {
            // at first the fragment may not be created and therefore resources must be requested
            handleSetProgressViewEndTarget();
            mRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    protected void dismissProgressDialog() {
        // Relies on initViews having created mRefreshLayout; the same holds for
        // isProgressDialogShowing.
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    protected boolean isProgressDialogShowing() {
        return mRefreshLayout.isRefreshing();
    }

    /**
     * After OpenCoverHelper deletes an edition, the grid reloads fully and the spinner stops.
     */
    private AutomaticInvokerTaskListener<Void> createEditionDeletedListener() {
        return new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void aVoid) {
                refreshCoversData();
                dismissProgressDialog();
            }
        };
    }

    /**
     * Unlike refreshCoversDataExceptImagesAsync, this replaces the adapter's covers completely,
     * images included.
     */
    public void refreshCoversData() {
        getCoversAsync(
                        mCurrentCategorySelection,
                        new AutomaticInvokerTaskListener<List<Cover>>() {
                    @Override
                        public void onTaskFinished(List<Cover> covers) {
                        mGridAdapter.setCovers(covers);
                    }
                                 }
                );
    }

    @Override
    public void onItemClick(View view, Cover item) {
        handleOpenCoverIfNetwork(item);
    }

    private void handleOpenCoverIfNetwork(Cover cover) {
        // A new helper is built per click, with listeners for opening and for deleted editions.
        // Network handling happens inside handleOpenCoverIfNetwork.
        OpenCoverHelper openCoverHelper = new OpenCoverHelper(createOpenCoverListener());
        openCoverHelper.setEditionDeletedListener(createEditionDeletedListener());
        openCoverHelper.handleOpenCoverIfNetwork(cover);
    }

    private OpenCoverHelper.Listener createOpenCoverListener() {
        return new OpenCoverHelper.Listener() {
            @Override
            public void onLaunchReader(Cover cover) {
                // Request code 1001 is matched in onActivityResult to refresh cover data after the
                // reader closes.
                ActivityLauncher.launchReaderActivityForResult(getActivity(), cover, 1001);
            }

            @Override
            public void onShowStorageLimitReachedDialog(DialogInterface.OnClickListener onOkListener, CompoundButton.OnCheckedChangeListener onDontShowAgainListener) {
                // The OK, settings and don't-show-again listeners come from OpenCoverHelper; this
                // only builds the dialog.
                DialogHelper.showDialogWithCheckBox(
                        mContext,
                        R.string.alert_dialog_should_delete_edition_title,
                        R.string.alert_dialog_should_delete_edition_message,
                        R.string.ok,
                        R.string.go_to_settings,
                        R.string.dont_show_dialog_again,
                        onOkListener,
                        onDontShowAgainListener
                );
            }

            @Override
            public void onLaunchSettings() {
                ActivityLauncher.launchSettingsDialog(mContext);
            }

            @Override
            public void onOpenFailed(Exception e) {
                toastLong(R.string.error_init_reader);
            }

            @Override
            public void onShowProgressDialog() {
                showProgressDialog();
            }

            @Override
            public void onDismissProgressDialog() {
                dismissProgressDialog();
            }
        };
    }

    @Subscribe
    public void onRefreshCoversAdapter(RefreshCoversAdapterEvent event) {
        // Reloads whatever selection is current when the event arrives.
        setCoversAsync(mCurrentCategorySelection);
    }

    private void setCoversAsync(CategorySelection categorySelection) {
        getCoversAsync(categorySelection, new AutomaticInvokerTaskListener<List<Cover>>() {
            @Override
            public void onTaskFinished(List<Cover> covers) {
                setCovers(covers);
            }
        });
    }

    private void setCovers(List<Cover> covers) {
        // Skips the update if the adapter has not been created yet.
        if (mGridAdapter != null)
            mGridAdapter.setCovers(covers);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code from the reader leads to a refresh of cover data, with images kept.
        if (requestCode == 1001) {
            refreshCoversDataExceptImagesAsync();
        }
    }

    /**
     * Returning to category mode reruns the whole selection-dependent setup from the stored id,
     * including a network update.
     */
    public void showCoversOfCurrentCategorySelectionAsync() {
        mFilterMode = FilterMode.CATEGORY_SELECTION;
        initViewsDependingOnCurrentCategorySelectionAsync();
    }

    /**
     * The given mode is stored before the lookup. Filter params carry over only if it is
     * ALL_EDITIONS, because prepareCategorySelectionForAllCoversIfNeeded checks for that mode.
     */
    public void showAllCovers(FilterMode filterMode) {
        mFilterMode = filterMode;
        initViewsDependingOnAllCategorySelectionAsync();
    }

    /**
     * Downloaded mode keeps the current selection and makes no network request. It reloads covers,
     * updates the scroll listener's mode and handles the header again.
     */
    public void showDownloadedCovers() {
        mFilterMode = FilterMode.DOWNLOADED;
        setCoversAsync(mCurrentCategorySelection);
        setFilterModeToOnScrollListener();
        handlePromotionHeaderVisibilityAsync();
    }

    private void setFilterModeToOnScrollListener() {
        if (mOnScrollListener != null)
            mOnScrollListener.setFilterMode(mFilterMode);
    }

    public void clearCovers() {
        if (mGridAdapter != null) {
            mGridAdapter.clearCovers();
        }
    }

    /**
     * Download, parse and network events only redraw item views. Images are kept and no database
     * reload happens.
     */
    @Subscribe
    public void onEditionDidNotChange(EditionDidNotChangeEvent event) {
        mGridAdapter.updateViewsExceptImages();
    }

    @Subscribe
    public void onEditionParsed(EditionParsedEvent event) {
        mGridAdapter.updateViewsExceptImages();
    }

    @Subscribe
    public void onEditionDownloadFinished(EditionDownloadFinishedEvent event) {
        mGridAdapter.updateViewsExceptImages();
    }

    @Subscribe
    public void onCompleteEditionDownloadFailed(CompleteEditionDownloadFailedEvent event) {
        mGridAdapter.updateViewsExceptImages();
    }

    @Subscribe
    public void onNetworkChanged(NetworkChangedEvent event) {
        mGridAdapter.updateViewsExceptImages();
    }

    @Subscribe
    public void onOpenCover(OpenCoverEvent event) {
        // Edit mode ends even when the cover is not found, because the exception is caught inside
        // tryHandleOpenCover.
        tryHandleOpenCover(event.mEditionId);
        disableEditMode();
    }

    private void tryHandleOpenCover(long editionId) {
        try {
            handleOpenCoverWithId(editionId);
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: tryHandleOpenCover ::", e);
        }
    }

    private void handleOpenCoverWithId(long editionId) throws CoverNotFoundException {
        // DatabaseHelper.getCover runs synchronously on the calling thread and throws if the
        // edition id has no cover.
        handleOpenCoverIfNetwork(
                DatabaseHelper.getCover(editionId)
        );
    }

    @Subscribe
    public void onEditionDownloadCancelled(EditionDownloadCancelledEvent event) {
        // In downloaded mode the cover list is reloaded fully. In other modes only item data is
        // refreshed, without images.
        if (mFilterMode == FilterMode.DOWNLOADED) {
            refreshCoversData();
        } else {
            refreshCoversDataExceptImagesAsync();
        }
    }

    public void refreshPromotionDataIfNeeded() {
        // Handling the header again also reloads the covers, because that chain ends in
        // setCoversToGridAdapterAsync.
        handlePromotionHeaderVisibilityAsync();
    }

    @Subscribe
    public void onFilterApplied(FilterAppliedEvent event) {
        // The params are stored on the current selection first, so the local reload and the
        // network request both use them. The request is made only when a network is available.
        mCurrentCategorySelection.setFilterParams(event.mFilterParams);
        setCoversAsync(mCurrentCategorySelection);
        tryRequestCoversUpdateIfNetwork(mCurrentCategorySelection);
    }

    @Subscribe
    public void onFilterResetted(FilterResettedEvent event) {
        // Unlike onFilterApplied, the update is requested here without a network check. The scroll
        // listener then receives the reset selection.
        mCurrentCategorySelection.resetFilterParams();
        tryRequestCoversUpdate(mCurrentCategorySelection);
        setCoversAsync(mCurrentCategorySelection);
        handleUpdateOnScrollListener(mCurrentCategorySelection);
    }

    @Subscribe
    public void onAdapterViewScrolledAtTop(AdapterViewSrolledAtTopEvent event) {
        // At the top, the presenter's area to ignore is set up after 250 ms; at the bottom it is
        // set up at once.
        initRectToIgnoreWithDelayIfAllowed(250);
    }

    private void initRectToIgnoreWithDelayIfAllowed(int delay) {
        // The presenter is null until initViews runs.
        if (mPromotionElementsPresenter != null) {
            mPromotionElementsPresenter.initRectToIgnoreWithDelayIfAllowed(delay);
        }
    }

    @Subscribe
    public void onAdapterViewScrolledToBottom(AdapterViewSrolledToBottomEvent event) {
        initRectToIgnoreWithDelayIfAllowed(0);
    }

    /**
     * The adapter learns the mode, and the promotion header is dimmed to 30% opacity before the
     * base class enters edit mode.
     */
    public void enableEditMode(EditMode editMode) {
        mEditMode = editMode;
        mGridAdapter.setEditMode(mEditMode);
        setPromotionHeaderAlpha(0.3f);
        super.enableEditMode();
    }

    private void setPromotionHeaderAlpha(float alpha) {
        View promotionHeader = mLayout.findViewById(R.id.promotion_header_container);
        if (promotionHeader != null) {
            promotionHeader.setAlpha(alpha);
        }
    }

    /**
     * Clears the mode and restores the header to full opacity before the base class leaves edit
     * mode.
     */
    @Override
    public void disableEditMode() {
        mEditMode = EditMode.NONE;
        setPromotionHeaderAlpha(1.0f);
        super.disableEditMode();
    }

    public void shareSelectedCoverPdfs() {
        // The selection is read before edit mode ends. The same list goes to the mail intent and
        // to the analytics event.
        List<Cover> selectedCovers = mGridAdapter.getSelectedCovers();
        ActivityLauncher.launchMailToSharePdf(mContext, selectedCovers);
        disableEditMode();
        AnalyticsHelper.logKioskSharePdfsEvent(selectedCovers);
    }

    public void handleDeleteSelectedCoversAsync() {
        final List<Cover> coversToDelete = mGridAdapter.getCoversToDelete();
        // One cover is deleted without asking. Any other count, zero included, opens a
        // confirmation that shows the count, so three covers produce a message about three
        // editions.
        if (coversToDelete.size() == 1) {
            deleteSelectedCoversAsync(coversToDelete);
        } else {
            showSelectedCoversDeletionDialog(coversToDelete);
        }
    }

    private void showSelectedCoversDeletionDialog(final List<Cover> coversToDelete) {
        String title = getString(R.string.alert_dialog_delete_selected_editions_title);
        String message = getString(R.string.alert_dialog_delete_selected_editions_message, coversToDelete.size());
        DialogHelper.showAlertDialog(
                mContext,
                title,
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button deletes; any other button leaves the selection
                        // as it was.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            deleteSelectedCoversAsync(coversToDelete);
                        }
                    }
                }
        );
    }

    private void deleteSelectedCoversAsync(List<Cover> coversToDelete) {
        // Edit mode ends only after the deletion task reports that it finished.
        new DeletionHelper().deleteEditionsAsync(
                coversToDelete,
                new AutomaticInvokerTaskListener<Void>() {
                    @Override
                    public void onTaskFinished(Void aVoid) {
                        disableEditMode();
                    }
                }
        );
    }

    public boolean isInEditMode() {
        // True for every edit mode except NONE.
        return mEditMode != EditMode.NONE;
    }

}
