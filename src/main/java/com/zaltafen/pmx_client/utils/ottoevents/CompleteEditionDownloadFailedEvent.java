/*
 * An event that holds only an edition id, as a public mutable long.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class CompleteEditionDownloadFailedEvent {

    public long mEditionId;

    public CompleteEditionDownloadFailedEvent(long mEditionId) {
        this.mEditionId = mEditionId;
    }
}
