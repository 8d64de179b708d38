/*
 * A ViewPager whose touch handling can be switched off with setPagingEnabled; while off, it
 * neither intercepts nor consumes touches, so they stay with its child views. While paging is on,
 * intercepted events are also fed to an optional GestureDetector built around a
 * MovementGestureHandler. An IllegalArgumentException thrown during interception, or any Exception
 * thrown by onTouchEvent, is swallowed and treated as not handled.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zaltafen.pmx_client.listener.MovementGestureHandler;
import com.zaltafen.pmx_client.listener.MovementGestureListener;

/**
 * Extension of default view pager component with an ability to disable swipe gesture.
 */
public class PmxViewPager extends ViewPager {

    private boolean mIsPagingEnabled = true;
    private GestureDetector mGestureDetector;


    public PmxViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mIsPagingEnabled) {
            try {
                return super.onTouchEvent(ev);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mIsPagingEnabled) {
            try {
                // Only events passing through interception reach the detector; once the pager
                // intercepts, later events go to onTouchEvent, which does not feed it.
                handleGestureDetectorTouchEvent(ev);
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        return false;
    }

    private void handleGestureDetectorTouchEvent(MotionEvent ev) {
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(ev);
        }
    }

    public void setPagingEnabled(boolean enabled) {
        this.mIsPagingEnabled = enabled;
    }

    public void setMovementGestureListener(MovementGestureListener listener) {
        // Each call builds a new detector that replaces any previous one.
        MovementGestureHandler handler = new MovementGestureHandler(listener);
        mGestureDetector = new GestureDetector(getContext(),handler);
    }
}
