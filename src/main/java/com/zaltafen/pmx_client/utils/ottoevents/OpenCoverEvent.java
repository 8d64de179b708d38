/*
 * An event that holds only an edition id, set in the constructor.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class OpenCoverEvent {

    public long mEditionId;

    public OpenCoverEvent(long editionId) {
        mEditionId = editionId;
    }
}
