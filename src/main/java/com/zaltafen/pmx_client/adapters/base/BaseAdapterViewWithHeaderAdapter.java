/*
 * Adds a scrolling header to an adapter view. The first row is padded by the header's height so
 * items start beneath it, and on each scroll the header moves up with the content while an overlay
 * image slides along below it. Subclasses supply rows through the two-argument getView and must
 * have their holder ready in getViewHolder as soon as it returns. The scroll position is measured
 * from a visible child and passed to registered callbacks before the header and overlay are moved.
 * The overlay is created on the first bind that has a header and is dropped, together with the
 * header, by removeHeaderViews.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.zaltafen.pmx_client.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapterViewWithHeaderAdapter<Item> extends BaseEditableImageAdapter<Item> implements ViewTreeObserver.OnScrollChangedListener {

    private BaseViewHolder mHolder;
    private AdapterView<ListAdapter> mAdapterView;
    private View mHeaderContainer;
    private ImageView mBackgroundOverlay;
    private int mTopOffset;
    private int mAdapterItemContainerResId;
    /**
     * Keeps this listener from being registered twice on the view tree observer.
     */
    private boolean mIsOnScrollListenerAdded;
    private List<ScrollCallback> mScrollCallbacks;

    public BaseAdapterViewWithHeaderAdapter(AdapterView<ListAdapter> adapterView, View headerContainer, int adapterItemContainerResId, List<Item> items) {
        super(adapterView, items);
        mAdapterView = adapterView;
        mAdapterItemContainerResId = adapterItemContainerResId;
        mScrollCallbacks = new ArrayList<ScrollCallback>();
        setHeaderContainer(headerContainer);
    }

    public void setHeaderContainer(View headerContainer) {
        this.mHeaderContainer = headerContainer;
    }

    public void addScrollCallback(ScrollCallback scrollCallback) {
        // Adding a callback also starts listening for scroll changes; a callback already in the
        // list, by equals, is not added again.
        addOnScrollChangedListenerIfNeeded();
        if (!mScrollCallbacks.contains(scrollCallback)) {
            mScrollCallbacks.add(scrollCallback);
        }
    }

    public void addOnScrollChangedListenerIfNeeded() {
        if (!mIsOnScrollListenerAdded) {
            addOnScrollChangedListener();
        }
    }

    private void addOnScrollChangedListener() {
        // The listener is registered on the whole view tree, so onScrollChanged can fire for
        // scrolling anywhere in that tree, not only in this view.
        mAdapterView.getViewTreeObserver().addOnScrollChangedListener(this);
        mIsOnScrollListenerAdded = true;
    }

    public void removeOnScrollChangedListenerIfNeeded() {
        if (mIsOnScrollListenerAdded) {
            removeOnScrollChangedListener();
        }
    }

    private void removeOnScrollChangedListener() {
        mAdapterView.getViewTreeObserver().removeOnScrollChangedListener(this);
        mIsOnScrollListenerAdded = false;
    }

    public void setTopOffset(int topOffset) {
        mTopOffset = topOffset;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The subclass binds the row and sets its holder first; each step after it uses that
        // holder.
        convertView = getView(position, convertView);
        initBaseViewHolder(convertView);
        // Deferred to a bind because it needs the header's parent; it is built at most once while
        // the field stays set.
        initBackgroundOverLayIfNeeded();
        applyFirstRowPadding(position);
        return convertView;
    }

    private void initBaseViewHolder(View convertView) {
        mHolder = getViewHolder();
        mHolder.mAdapterItemContainer = (RelativeLayout) convertView.findViewById(mAdapterItemContainerResId);
    }

    private void initBackgroundOverLayIfNeeded() {
        if (mBackgroundOverlay == null && mHeaderContainer != null) {
            initBackgroundOverLay();
        }
    }

    private void initBackgroundOverLay() {
        // The header's parent must be a RelativeLayout, or this cast throws.
        final RelativeLayout parent = (RelativeLayout) mHeaderContainer.getParent();
        mBackgroundOverlay = new ImageView(mContext);
        final int color = mContext.getResources().getColor(getBackgroundOverlayColorId());
        mBackgroundOverlay.setBackgroundColor(color);
        mBackgroundOverlay.setImageResource(R.drawable.kiosk_background);
        mBackgroundOverlay.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Added last, it draws over the parent's earlier children; applyTranslationYToViews keeps
        // its top at the header's bottom edge.
        parent.addView(mBackgroundOverlay, layoutParams);
    }

    private void applyFirstRowPadding(int position) {
        // Set on every bind because rows are recycled, and a view that was the first row must lose
        // its header padding elsewhere. E.g. mTopOffset 10 and a 300 high header give 310 on the
        // first row and 10 on all others.
        final int padding = mTopOffset + (isFirstRow(position) && mHeaderContainer != null ? mHeaderContainer.getHeight() : 0);
        mHolder.mAdapterItemContainer.setPadding(0, padding, 0, 0);
    }

    private boolean isFirstRow(int position) {
        if (mAdapterView instanceof GridView) {
            // In a grid the whole first row is padded, e.g. positions 0, 1 and 2 with 3 columns.
            return position < ((GridView) mAdapterView).getNumColumns();
        } else {
            return position == 0;
        }
    }

    @Override
    public void onScrollChanged() {
        final int itemCount = getCount();
        final int y = calcScrollY(itemCount);
        // Callbacks receive the raw value before the header is moved.
        invokeOnScrollChanged(y);
        applyTranslationYToViewsIfNeeded(y);
    }

    public int calcScrollY(int itemCount) {
        final View c = mAdapterView.getChildAt(mAdapterView.getFirstVisiblePosition());
        int scrollY = 0;
        if (c != null) {
            // The scroll is taken as how far the tracked child sits above the adapter view's top.
            scrollY = -c.getTop();
            // A child below the top gives a negative value, which is replaced by the full view
            // height and so counts as the header being scrolled away.
            if (scrollY < 0) {
                scrollY = mAdapterView.getHeight();
            }
        } else if (itemCount != 0) { // child not available, treat as scrolled by the full view height
            scrollY = mAdapterView.getHeight();
        }
        // An empty adapter with no child returns 0, which leaves the header in place.
        return scrollY;
    }

    private void invokeOnScrollChanged(int scrollY) {
        for (ScrollCallback scrollCallback : mScrollCallbacks) {
            scrollCallback.onScrollChanged(scrollY);
        }
    }

    private void applyTranslationYToViewsIfNeeded(final int scrollY) {
        if (mHeaderContainer != null) {
            applyTranslationYToViews(scrollY);
        }
    }

    private void applyTranslationYToViews(final int scrollY) {
        final int height = mHeaderContainer.getHeight();
        final boolean isHeaderContainerHidden = isHeaderContainerHidden(scrollY);
        // Once scrolled past the header, it is pinned fully out of view. Before that it moves by
        // scrollY, halved in integer math for parallax, e.g. header 300 and scrollY 101 give -50
        // with parallax and -101 without.
        mHeaderContainer.setTranslationY(isHeaderContainerHidden ? -height : -scrollY / (isParallaxScroll() ? 2 : 1));
        if (mBackgroundOverlay != null && !isHeaderContainerHidden) {
            // Keeps the overlay's top at the header's bottom edge, e.g. header 300 and scrollY 100
            // give 200; it is not moved once the header is hidden.
            mBackgroundOverlay.setTranslationY(height - scrollY);
        }
    }

    private boolean isHeaderContainerHidden(int scrollY) {
        return (scrollY >= mHeaderContainer.getHeight());
    }

    public void removeHeaderViews() {
        // Nulling the fields makes later binds skip the padding and overlay and makes scrolling
        // skip the translation; the notification then rebinds rows without header padding.
        hideBackgroundOverlay();
        hideHeaderContainer();
        notifyDataSetChanged();
    }

    private void hideBackgroundOverlay() {
        if (mBackgroundOverlay != null) {
            mBackgroundOverlay.setVisibility(View.GONE);
            mBackgroundOverlay = null;
        }
    }

    private void hideHeaderContainer() {
        if (mHeaderContainer != null) {
            mHeaderContainer.setVisibility(View.GONE);
            mHeaderContainer = null;
        }
    }

    public AdapterView getAdapterView() {
        return mAdapterView;
    }

    public abstract View getView(int position, View view);

    public abstract BaseViewHolder getViewHolder();

    public abstract int getBackgroundOverlayColorId();

    public abstract boolean isParallaxScroll();

    public interface ScrollCallback {
        public void onScrollChanged(int scrollY);
    }

    public abstract class BaseViewHolder {
        /**
         * Filled in getView with the view found by the container id given to the constructor; it
         * receives the first-row padding.
         */
        public RelativeLayout mAdapterItemContainer;
    }
}
