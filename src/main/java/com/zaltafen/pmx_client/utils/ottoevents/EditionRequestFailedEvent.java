/*
 * An event that holds one message string, stored as given.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class EditionRequestFailedEvent {

    public String mMessage;

    public EditionRequestFailedEvent(String message) {
        mMessage = message;
    }
}
