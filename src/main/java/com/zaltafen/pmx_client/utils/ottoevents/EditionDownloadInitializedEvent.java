/*
 * An event that holds only an edition id, as a public mutable long.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class EditionDownloadInitializedEvent {

    public long mEditionId;

    public EditionDownloadInitializedEvent(long mEditionId) {
        this.mEditionId = mEditionId;
    }
}
