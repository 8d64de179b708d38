package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event asking the hotzones to be refreshed.
 */
public class RefreshHotzonesEvent {
}
