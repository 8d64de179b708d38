package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event asking to leave the edit mode of a grid.
 */
public class DisableEditModeEvent {
}
