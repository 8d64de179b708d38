package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event posted when the current articles section changed.
 */
public class CurrentSectionChangedEvent {
}
