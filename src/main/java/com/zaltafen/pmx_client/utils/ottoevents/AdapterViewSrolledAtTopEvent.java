package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event posted when a list has stopped scrolling at its top.
 */
public class AdapterViewSrolledAtTopEvent {
}
