package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event posted when the download of a complete edition started.
 */
public class CompleteEditionDownloadStartedEvent {
}
