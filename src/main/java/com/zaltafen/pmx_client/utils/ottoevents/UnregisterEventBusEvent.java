package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event asking reader subscribers to unregister from the bus.
 */
public class UnregisterEventBusEvent {
}
