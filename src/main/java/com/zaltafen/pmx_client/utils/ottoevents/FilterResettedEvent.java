package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event posted when the covers filter was reset.
 */
public class FilterResettedEvent {
}
