/*
 * An event that holds one Edition in a final field, assigned once.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.edition.Edition;

public class EditionParsedEvent {

    public final Edition mEdition;

    public EditionParsedEvent(Edition edition) {
        mEdition = edition;
    }
}
