package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event posted when a search failed.
 */
public class SearchFailedEvent {
}
