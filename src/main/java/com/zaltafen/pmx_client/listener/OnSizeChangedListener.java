package com.zaltafen.pmx_client.listener;

/**
 * Told the new size of a popup; 0x0 when it was dismissed.
 */
public interface OnSizeChangedListener {

    /**
     * Treat 0x0 as a dismissal, not as a popup with no content.
     */
    void onSizeChanged(int width, int height);
}
