package com.zaltafen.pmx_client.interfaces;

/**
 * An adapter view under the promotion header that lets touches within the top offset pass to the
 * header instead of handling them itself.
 */
public interface InterceptableView {

    /**
     * Touches within this distance from the top pass to the header instead.
     */
    void setTouchOffset(int offset);

    void setPadding(int left, int top, int right, int bottom);

    int getPaddingLeft();

    int getPaddingRight();

    int getPaddingBottom();
}
