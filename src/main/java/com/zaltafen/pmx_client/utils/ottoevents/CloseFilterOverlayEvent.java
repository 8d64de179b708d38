package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event asking the filter overlay to close.
 */
public class CloseFilterOverlayEvent {
}
