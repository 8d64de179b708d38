package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

/**
 * Bus event for a failed widget download, built from its callable.
 */
public class WidgetDownloadFailedEvent extends DownloadEvent {
    /**
     * Passes the failed widget's callable on to DownloadEvent.
     */
    public WidgetDownloadFailedEvent(DownloadCallable callable) {
        super(callable);
    }
}
