/*
 * Turns fling gestures into vertical swipe callbacks: a fling counts when its vertical travel
 * exceeds 80 dp and its vertical speed exceeds 80 dp per second, both scaled by the display
 * density once at class load, e.g. 160 px each at density 2.0. onFling always returns false, and
 * onDown returns whatever the listener decides.
 */
package com.zaltafen.pmx_client.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zaltafen.pmx_client.PMXApplication;

/**
 * Detects vertical swipes and passes them to a MovementGestureListener
 */
public class MovementGestureHandler extends GestureDetector.SimpleOnGestureListener {

    private static final float DENSITY = PMXApplication.getDisplayMetrics().density;
    private static final int SWIPE_MIN_DISTANCE = (int) (80 * DENSITY);
    private static final int SWIPE_THRESHOLD_VELOCITY = (int) (80 * DENSITY);

    private MovementGestureListener mListener;

    public MovementGestureHandler(MovementGestureListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) return false; // events may be null

        // Screen Y grows downward, so a start point lower than the end point means an upward
        // swipe.
        if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE &&
                Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
            mListener.onSwipedUp();
        } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE &&
                Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
            mListener.onSwipedDown();
        }

        return false;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return mListener.onDown(event);
    }
}
