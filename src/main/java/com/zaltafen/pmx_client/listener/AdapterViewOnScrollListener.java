package com.zaltafen.pmx_client.listener;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledAtTopEvent;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledToBottomEvent;

/**
 * Posts top or bottom events when scrolling stops; it must be set both as scroll and touch
 * listener for the bottom event to work.
 */
public class AdapterViewOnScrollListener implements AbsListView.OnScrollListener, View.OnTouchListener {

    private boolean mIsScrollToBottom;
    private boolean mIsTouched;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        invokeScrolledAtTopOrToBottomEventIfNeeded(view, scrollState);
    }

    private void invokeScrolledAtTopOrToBottomEventIfNeeded(AbsListView view, int scrollState) {
        // Once a touch has happened, reaching the last item sets the bottom flag, so the bottom
        // event wins over the top check while the end of the list is shown.
        if (mIsScrollToBottom) EventBusProvider.getInstance().post(new AdapterViewSrolledToBottomEvent());
        else if (isAtTopOfList(view, scrollState)) EventBusProvider.getInstance().post(new AdapterViewSrolledAtTopEvent());
    }

    private boolean isAtTopOfList(AbsListView view, int scrollState) {
        // The top counts only once scrolling has stopped with the first item visible.
        return view.getFirstVisiblePosition() == 0 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mIsTouched) {
            // After a touch, the flag follows whether the last item is visible.
            mIsScrollToBottom = firstVisibleItem + visibleItemCount >= totalItemCount;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            mIsTouched = true;
            mIsScrollToBottom = false;
        }

        // Returning false leaves the touch to the list, so scrolling still works.
        return false;
    }
}
