/*
 * An event that holds a single int page title id, public and mutable.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class ChangePaymentPageTitleEvent {

    public int mPageTitleId;

    public ChangePaymentPageTitleEvent(int mPageTitleId) {
        this.mPageTitleId = mPageTitleId;
    }
}
