package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event posted when a bookmark was deleted.
 */
public class BookmarkDeletedEvent {
}
