/*
 * Turns vertical flings into onBottomToTop or onTopToBottom, which subclasses override and which
 * do nothing by default. A fling counts only if it travels more than 60 px vertically and its
 * vertical speed is above 100; horizontal motion is ignored. Example: start y 300 and end y 200 is
 * a 100 px upward fling, so onBottomToTop runs and the fling is consumed.
 */
package com.zaltafen.pmx_client.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class PmxGestureListener extends GestureDetector.SimpleOnGestureListener {

    private static final int SWIPE_MIN_DISTANCE = 60;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;

    @Override
    public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX,
                           float velocityY) {
        // Missing events are reported as not handled, rather than being read.
        if (startEvent == null || endEvent == null) {
            return false;
        }

        // Bottom to top
        if (startEvent.getY() - endEvent.getY() > SWIPE_MIN_DISTANCE &&
                Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {

            onBottomToTop();
            return true;
        }
        // Top to bottom
        else if (endEvent.getY() - startEvent.getY() > SWIPE_MIN_DISTANCE &&
                Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {

            onTopToBottom();
            return true;
        }
        return false;
    }

    public void onBottomToTop() {
    }

    public void onTopToBottom() {
    }
}
