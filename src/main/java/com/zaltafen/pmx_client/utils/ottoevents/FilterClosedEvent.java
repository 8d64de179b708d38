package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event posted when the filter overlay was closed.
 */
public class FilterClosedEvent {
}
