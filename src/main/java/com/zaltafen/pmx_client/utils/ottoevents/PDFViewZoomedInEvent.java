package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event posted when a PDF page view was zoomed in.
 */
public class PDFViewZoomedInEvent {
}
