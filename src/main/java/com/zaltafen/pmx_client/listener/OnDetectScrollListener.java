package com.zaltafen.pmx_client.listener;

/**
 * Told the scroll direction of an ObservableListView with its vertical scroll offset.
 */
public interface OnDetectScrollListener {

    /**
     * dy is the list's vertical scroll offset, given with the direction.
     */
    void onUpScrolling(int dy);

    void onDownScrolling(int dy);
}
