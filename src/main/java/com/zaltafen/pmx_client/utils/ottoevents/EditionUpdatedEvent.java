/*
 * An event that holds only an edition id, set in the constructor.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class EditionUpdatedEvent {

    public long mEditionId;

    public EditionUpdatedEvent(long editionId) {
        mEditionId = editionId;
    }
}
