package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * Bus event for a finished page download, built from its callable.
 */
public class PageDownloadedEvent extends DownloadEvent {
    /**
     * Passes the finished page's callable on to DownloadEvent.
     */
    public PageDownloadedEvent(DownloadCallable callable) {
        super(callable);
    }
}
