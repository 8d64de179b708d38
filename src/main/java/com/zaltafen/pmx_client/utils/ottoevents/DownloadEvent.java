/*
 * Wraps a DownloadCallable and exposes only its file id and edition id. Both getters read the
 * callable on each call. A null callable is accepted here but makes both getters throw
 * NullPointerException.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;

public class DownloadEvent {

    private DownloadCallable mCallable;

    public DownloadEvent(DownloadCallable callable) {
        mCallable = callable;
    }

    public long getFileId() {
        return mCallable.getFileId();
    }

    public long getEditionId() {
        return mCallable.getEditionId();
    }
}
