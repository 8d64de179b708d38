/*
 * An event that holds only an edition id, set in the constructor.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class EditionDownloadFinishedEvent {

    public long mEditionId;

    public EditionDownloadFinishedEvent(long editionId) {
        mEditionId = editionId;
    }
}
