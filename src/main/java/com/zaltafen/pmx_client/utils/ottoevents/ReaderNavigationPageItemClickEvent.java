/*
 * An event that holds a single int page index, public and mutable.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class ReaderNavigationPageItemClickEvent {

    public int mPageIndex;

    public ReaderNavigationPageItemClickEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
