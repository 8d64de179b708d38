package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event carrying the scale and translation of a transformed reader page.
 */
public class TransformPageEvent {

    /**
     * Stored as given. Nothing here limits the scale or translation values.
     */
    public float mScale;
    public float mTranslationX;
    public float mTranslationY;

    public TransformPageEvent(float scale, float translationX, float translationY) {
        mScale = scale;
        mTranslationX = translationX;
        mTranslationY = translationY;
    }
}
