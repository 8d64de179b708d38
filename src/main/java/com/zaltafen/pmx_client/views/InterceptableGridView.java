package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

import com.zaltafen.pmx_client.interfaces.InterceptableView;

/**
 * Grid view that leaves touches in its top strip of touch offset pixels to the views below it, so
 * the promotion header behind the grid's padded first row gets its swipes and clicks.
 */
public class InterceptableGridView extends GridView implements InterceptableView {

    private int mTouchOffset;
    private boolean mIsGestureLeftToViewsBelow;

    public InterceptableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTouchOffset(int touchOffset) {
        mTouchOffset = touchOffset;
    }

    /**
     * A gesture that starts above the offset is refused as a whole, so the parent hands it to the
     * next view under the finger; the grid then sees none of its events.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Decided only on ACTION_DOWN; the rest of the gesture follows that choice even after
            // moving below the offset. With offset 0, the grid takes every gesture.
            mIsGestureLeftToViewsBelow = event.getY() < mTouchOffset;
        }
        if (mIsGestureLeftToViewsBelow) {
            // Refusing ACTION_DOWN leaves the grid without a touch target, so the parent tries the
            // views beneath it.
            return false;
        }
        return super.dispatchTouchEvent(event);
    }
}
