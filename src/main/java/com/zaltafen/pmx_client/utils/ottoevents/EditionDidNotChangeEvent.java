/*
 * An event that holds one Edition reference, stored exactly as passed in.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.edition.Edition;

public class EditionDidNotChangeEvent {

    public Edition mEdition;

    public EditionDidNotChangeEvent(Edition edition) {
        mEdition = edition;
    }
}
