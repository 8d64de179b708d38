package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event asking the current reader page to download its file.
 */
public class DownloadCurrentPageEvent {
}
