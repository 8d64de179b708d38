package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event asking to add or remove the bookmark of the current page.
 */
public class ToggleBookmarkEvent {
}
