/*
 * A subtype of PageDownloadedEvent that passes its DownloadCallable straight to the parent
 * constructor and adds nothing else.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

public class PageThumbnailDownloadFinishedEvent extends PageDownloadedEvent {
    public PageThumbnailDownloadFinishedEvent(DownloadCallable callable) {
        super(callable);
    }
}
