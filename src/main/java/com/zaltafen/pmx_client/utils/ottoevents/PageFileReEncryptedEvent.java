/*
 * An event that holds only a page id, as a public long.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class PageFileReEncryptedEvent {

    public long mPageId;

    public PageFileReEncryptedEvent(long mPageId) {
        this.mPageId = mPageId;
    }
}
