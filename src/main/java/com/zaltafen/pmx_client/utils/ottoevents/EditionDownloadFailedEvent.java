package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event posted when an edition download failed.
 */
public class EditionDownloadFailedEvent {
}
