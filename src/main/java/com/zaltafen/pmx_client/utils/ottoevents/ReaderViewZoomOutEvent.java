package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event asking the reader page views to zoom out.
 */
public class ReaderViewZoomOutEvent {
}
