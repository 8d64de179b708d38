/*
 * A ListView that makes itself its own scroll listener, so every scroll callback passes through it
 * first and is then forwarded to any outside listener. An outside listener set through
 * setOnScrollListener is stored rather than registered, so it never replaces this view's hook. On
 * each onScroll, while an OnDetectScrollListener is set, it compares the first visible position
 * and the top edge of the first child with the values saved on the previous call. It then reports
 * up or down scrolling together with the current vertical scroll offset.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zaltafen.pmx_client.listener.OnDetectScrollListener;

public class ObservableListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Outside listener that receives every state change and scroll event after this view has seen
     * it.
     */
    private AbsListView.OnScrollListener mOnScrollListener;
    private OnDetectScrollListener mOnDetectScrollListener;

    /**
     * Position and child top from the previous detection pass; both start at 0 and change only
     * while a detect listener is set, so the first pass compares against those starting values.
     */
    private int mOldFirstVisibleItem;
    private int mOldTop;

    public ObservableListView(Context context) {
        super(context);
        initListeners();
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    private void initListeners() {
        // Calls the superclass setter directly, because the overridden setOnScrollListener only
        // stores its argument and would never attach this view to the list.
        super.setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        invokeOnScrollStateChanged(absListView, scrollState);
    }

    private void invokeOnScrollStateChanged(AbsListView absListView, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(absListView, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        invokeOnScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
        detectListScrollIfNeeded(absListView, firstVisibleItem);
    }

    private void invokeOnScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private void detectListScrollIfNeeded(AbsListView absListView, int firstVisibleItem) {
        if (mOnDetectScrollListener != null) {
            detectListScroll(absListView, firstVisibleItem);
        }
    }

    private void detectListScroll(AbsListView absListView, int firstVisibleItem) {
        // Top stays 0 when the list has no child views, for example while it is empty.
        int top = 0;
        View v = absListView.getChildAt(0);
        if (v != null) {
            top = v.getTop();
        }

        int valueY = computeVerticalScrollOffset();

        // detect up or down scroll
        if (firstVisibleItem == mOldFirstVisibleItem) {
            // With the same first item, a child top that grows (say from -40 to -20) is reported
            // as up scrolling, a smaller top as down scrolling, and an equal top reports nothing.
            if (top > mOldTop) {
                mOnDetectScrollListener.onUpScrolling(valueY);
            } else if (top < mOldTop) {
                mOnDetectScrollListener.onDownScrolling(valueY);
            }
        } else if (firstVisibleItem < mOldFirstVisibleItem) {
            // A smaller first visible position is reported as up scrolling whatever the top value
            // is.
            mOnDetectScrollListener.onUpScrolling(valueY);
        } else {
            mOnDetectScrollListener.onDownScrolling(valueY);
        }

        // Saved after reporting so that the next call compares against this frame.
        mOldTop = top;
        mOldFirstVisibleItem = firstVisibleItem;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // Stored instead of passed to the superclass, so this view stays the list's only
        // registered scroll listener.
        mOnScrollListener = l;
    }

    public void setOnDetectScrollListener(OnDetectScrollListener onDetectScrollListener) {
        this.mOnDetectScrollListener = onDetectScrollListener;
    }
}
