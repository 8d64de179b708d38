package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event carrying the page coordinates of a tap on a reader page.
 */
public class ReaderPageClickedEvent {

    /**
     * Stored as given. No scaling or bounds check happens here.
     */
    public int mX;
    public int mY;

    public ReaderPageClickedEvent(int x, int y) {
        mX = x;
        mY = y;
    }
}
