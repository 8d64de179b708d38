package com.zaltafen.pmx_client.interfaces;

/**
 * Told when the items of a list have finished animating in (addition) or out (dismiss).
 */
public interface OnAnimationEndListener {

    void onAdditionAnimationEnd();

    /**
     * Called only after the last item has finished animating out.
     */
    void onDismissAnimationEnd();
}
