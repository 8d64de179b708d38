package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event posted when a downloaded edition could not be stored.
 */
public class EditionPersistingFailedEvent {
}
