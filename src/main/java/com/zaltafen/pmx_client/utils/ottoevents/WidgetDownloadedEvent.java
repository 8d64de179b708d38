package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * Bus event for a finished widget download, built from its callable.
 */
public class WidgetDownloadedEvent extends DownloadEvent {
    /**
     * Passes the finished widget's callable on to DownloadEvent.
     */
    public WidgetDownloadedEvent(DownloadCallable callable) {
        super(callable);
    }
}
