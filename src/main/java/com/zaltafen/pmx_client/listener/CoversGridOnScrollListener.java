/*
 * Grid scroll listener that adds paging to the base top and bottom events: when the grid stops
 * scrolling with its last cover visible, it asks NextCoversUpdater for the next page of the
 * current category selection. Paging is skipped when no selection has been set, in the downloaded
 * filter mode, on the last page, or without network. While the update runs, the refresh layout
 * shows its indicator. Every outcome of the update clears it, and a successful database update
 * also posts an event to refresh the covers adapter.
 */
package com.zaltafen.pmx_client.listener;

import android.content.res.Resources;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.updaters.NextCoversUpdater;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.ottoevents.RefreshCoversAdapterEvent;

public class CoversGridOnScrollListener extends AdapterViewOnScrollListener {

    /**
     * Distance from the end of the grid, in covers, at which new covers
     * will be requested
     */
    private static final int COVERS_BEFORE_LAST_VISIBLE = 1;


    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Starts as null, so no page is requested until setCategoryAndFilterMode supplies a selection.
     */
    private CategorySelection mCurrentCategorySelection;

    private FilterMode mFilterMode;

    public CoversGridOnScrollListener(SwipeRefreshLayout refreshLayout, FilterMode filterMode) {
        mRefreshLayout = refreshLayout;
        mFilterMode = filterMode;
    }

    public void setCategoryAndFilterMode(CategorySelection categorySelection,
                                         FilterMode filterMode) {
        mCurrentCategorySelection = categorySelection;
        mFilterMode = filterMode;
    }

    public void setFilterMode(FilterMode filterMode) {
        mFilterMode = filterMode;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The base call runs first so the top and bottom events are still posted before any paging
        // check.
        super.onScrollStateChanged(view, scrollState);
        if (isAtEndOfGrid(view, scrollState)) requestNextCoversIfNeeded();
    }

    private boolean isAtEndOfGrid(AbsListView view, int scrollState) {
        return mCurrentCategorySelection != null &&
                scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                mFilterMode != FilterMode.DOWNLOADED && isGridScrolledToEnd(view);
    }

    private boolean isGridScrolledToEnd(AbsListView view) {

        // With COVERS_BEFORE_LAST_VISIBLE at 1, a grid of 20 covers counts as at its end once
        // position 19 is visible; page 3 of 3 blocks the request, page 2 of 3 allows it.
        boolean isLastVisible = view.getLastVisiblePosition() >=
                view.getCount() - COVERS_BEFORE_LAST_VISIBLE;
        boolean isLastPage = mCurrentCategorySelection.mCurrentPageNumber >=
                mCurrentCategorySelection.mTotalPages;

        return isLastVisible && !isLastPage;
    }

    private void requestNextCoversIfNeeded() {
        if (NetworkHelper.isNetworkAvailable() && mCurrentCategorySelection != null)
            requestNextCovers();
    }

    private void requestNextCovers() {
        NextCoversUpdater nextCoversUpdater = new NextCoversUpdater(mCurrentCategorySelection,
                createNextCoversUpdateListener());
        // The indicator is shown after the request is started; the listener below hides it on each
        // terminal callback.
        nextCoversUpdater.requestUpdate();
        showProgressBar();
    }

    private UpdateListener<CoversContainer> createNextCoversUpdateListener() {
        return new UpdateListener<CoversContainer>() {
            @Override
            public void onJsonParsed(CoversContainer coversContainer) {}


            @Override
            public void onDatabaseUpdated(CoversContainer coversContainer) {
                invokeRefreshCoversAdapter();
                dismissProgressBar();
            }

            @Override
            public void onDatabaseUpdateFailed() {
                Toaster.toastShort(R.string.toast_error_new_cover_persisting_failed);
                dismissProgressBar();
            }

            @Override
            public void onResponseFailed(String error) {
                Toaster.toastShort(R.string.toast_error_fetching_new_covers, error);
                dismissProgressBar();
            }

            @Override
            public void onNothingDidChange() {
                dismissProgressBar();
            }
        };
    }

    private void invokeRefreshCoversAdapter() {
        EventBusProvider.getInstance().post(new RefreshCoversAdapterEvent());
    }

    private void dismissProgressBar() {
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * Changes progress indicator target to bottom of grid
     */
    private void showProgressBar() {
        Resources resources = mRefreshLayout.getContext().getResources();
        int progressOffsetBottom =
                (int) resources.getDimension(R.dimen.covers_fragment_progress_indicator_bottom_offset);
        int screenHeight = resources.getDisplayMetrics().heightPixels;

        // The end target is screen height minus the offset, e.g. 1920 - 200 = 1720 px, placing the
        // indicator near the bottom.
        // support-v4 19.1.0 draws its progress bar along the top edge: it has no end target to set.
        mRefreshLayout.setRefreshing(true);
    }
}
