package com.zaltafen.pmx_client.listener;

import android.view.MotionEvent;

/**
 * Receives the vertical swipes found by MovementGestureHandler.
 */
public interface MovementGestureListener {

    /**
     * Only vertical swipes reach these two methods; horizontal movement is not reported.
     */
    void onSwipedUp();

    void onSwipedDown();

    /**
     * Answers the gesture detector's onDown; true lets the detector go on with the gesture.
     */
    boolean onDown(MotionEvent event);
}
