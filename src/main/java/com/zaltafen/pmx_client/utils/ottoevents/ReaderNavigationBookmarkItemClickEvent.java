/*
 * An event that holds one Bookmark reference, stored exactly as passed in.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.Bookmark;

public class ReaderNavigationBookmarkItemClickEvent {

    public Bookmark mBookmark;

    public ReaderNavigationBookmarkItemClickEvent(Bookmark bookmark) {
        mBookmark = bookmark;
    }
}
