package com.zaltafen.pmx_client.listener;

/**
 * Interaction state of the reader's page: whether the page is zoomed in or out.
 */
public interface OnInteractionChangedListener {

    /**
     * Nested here so listeners and the page share one zoom enum.
     */
    enum ZoomMode {
        ZOOMED_IN,
        ZOOMED_OUT
    }
}
