/*
 * An event that holds one Hotzone reference, stored exactly as passed in.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.edition.Hotzone;

public class HotzoneClickedEvent {

    public Hotzone mHotzone;

    public HotzoneClickedEvent(Hotzone hotzone) {
        mHotzone = hotzone;
    }
}
