package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event asking to show the filter icon as inactive.
 */
public class DeactivateFilterIconEvent {
}
