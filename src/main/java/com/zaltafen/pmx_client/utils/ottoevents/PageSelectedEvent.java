/*
 * An event that holds one page index in a final int field.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class PageSelectedEvent {

    public final int mPageIndex;

    public PageSelectedEvent(int pageIndex) {
        mPageIndex = pageIndex;
    }
}
