package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event posted when a bookmark was added.
 */
public class BookmarkAddedEvent {
}
