package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event posted when a grid entered its edit mode.
 */
public class EnableEditModeEvent {
}
