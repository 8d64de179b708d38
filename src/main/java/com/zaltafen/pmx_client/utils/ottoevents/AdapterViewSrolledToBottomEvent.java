package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event posted when a touched list scrolls towards its bottom.
 */
public class AdapterViewSrolledToBottomEvent {
}
