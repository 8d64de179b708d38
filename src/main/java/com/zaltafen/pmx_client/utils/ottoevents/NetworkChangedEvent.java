package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event posted when the network connectivity changed.
 */
public class NetworkChangedEvent {
}
