/*
 * Mutable holder for a position and size; the two-argument and no-argument constructors leave the
 * unset fields at zero.
 */
package com.zaltafen.pmx_client.utils;

public class Dimension {

    public int mX;
    public int mY;
    public int mWidth;
    public int mHeight;

    public Dimension(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public Dimension(int x, int y, int width, int height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    public Dimension() {
        super();
    }
}
