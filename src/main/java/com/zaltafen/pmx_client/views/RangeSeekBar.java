package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar with two thumbs that choose a sub range of [absoluteMin, absoluteMax]. The line between
 * the thumbs is drawn in the range colour, the rest in the no-range colour. The listener hears of
 * changes made by dragging (while dragging if notifyWhileDragging is set, else on release); values
 * set from code are not reported.
 *
 * @param <T> Number type of the values; values are rounded to it, e.g. whole months for Integer.
 */
public class RangeSeekBar<T extends Number> extends View {

    private static final int THUMB_NONE = 0;
    private static final int THUMB_MIN = 1;
    private static final int THUMB_MAX = 2;

    private final T mAbsoluteMinValue;
    private final double mAbsoluteMin;
    private final double mAbsoluteMax;

    /** Selected values as fractions of the whole range, 0 to 1. */
    private double mNormalizedMinValue = 0d;
    private double mNormalizedMaxValue = 1d;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mRangeColor;
    private int mNoRangeColor;
    private float mThumbRadius;
    private float mLineHeight;

    private int mPressedThumb = THUMB_NONE;
    private boolean mNotifyWhileDragging;
    private OnRangeSeekBarChangeListener<T> mListener;

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        mAbsoluteMinValue = absoluteMinValue;
        mAbsoluteMin = absoluteMinValue.doubleValue();
        mAbsoluteMax = absoluteMaxValue.doubleValue();
        final float density = getResources().getDisplayMetrics().density;
        // Sizes in dp: thumbs 24 wide, the line 4 thick.
        mThumbRadius = 12 * density;
        mLineHeight = 4 * density;
    }

    public void setRangeColor(int color) {
        mRangeColor = color;
        invalidate();
    }

    public void setNoRangeColor(int color) {
        mNoRangeColor = color;
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        mNotifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    public T getSelectedMinValue() {
        return normalizedToValue(mNormalizedMinValue);
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(mNormalizedMaxValue);
    }

    /**
     * The min thumb never passes the max thumb: a value above the selected max stops there.
     */
    public void setSelectedMinValue(T value) {
        // Kept within 0 and the selected max. Example: range 0..100 with max at 0.4; setting 70
        // gives 0.4 (i.e. 40), and setting -5 gives 0.
        mNormalizedMinValue = Math.max(0d, Math.min(valueToNormalized(value), mNormalizedMaxValue));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // Kept within the selected min and 1, so the max thumb never passes the min thumb.
        mNormalizedMaxValue = Math.min(1d, Math.max(valueToNormalized(value), mNormalizedMinValue));
        invalidate();
    }

    private double valueToNormalized(T value) {
        // A range of a single value keeps both thumbs at the start.
        if (mAbsoluteMax == mAbsoluteMin) {
            return 0d;
        }
        // Example: range 10..20, value 15 gives 0.5. Values outside the range give less than 0 or
        // more than 1, which the setters clamp.
        return (value.doubleValue() - mAbsoluteMin) / (mAbsoluteMax - mAbsoluteMin);
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // Example: Integer range 0..12, normalized 0.46 gives 5.52, rounded to 6.
        double value = mAbsoluteMin + normalized * (mAbsoluteMax - mAbsoluteMin);
        // The returned type follows the runtime class of the absolute min; any other Number type
        // falls through to Double.
        if (mAbsoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        } else if (mAbsoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        } else if (mAbsoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) value);
        }
        return (T) Double.valueOf(value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultWidth = (int) (200 * getResources().getDisplayMetrics().density);
        // 200 dp wide when the parent sets no width limit.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? defaultWidth : MeasureSpec.getSize(widthMeasureSpec);
        // Height fits one thumb's diameter plus padding; resolveSize lets an exact or at-most spec
        // override it.
        int height = (int) Math.ceil(2 * mThumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    /**
     * The thumbs' centres run from one thumb radius inside the left edge to one inside the right.
     */
    private float normalizedToScreen(double normalized) {
        float start = getPaddingLeft() + mThumbRadius;
        // Example: width 300 px, no padding, radius 12 px gives start 12 and length 276.
        float length = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mThumbRadius;
        return (float) (start + normalized * length);
    }

    private double screenToNormalized(float x) {
        float start = getPaddingLeft() + mThumbRadius;
        float length = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mThumbRadius;
        // Covers a view narrower than two thumbs, or one not laid out yet with width 0, which
        // would give a zero or negative length.
        if (length <= 0) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (x - start) / length));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = normalizedToScreen(mNormalizedMinValue);
        float maxX = normalizedToScreen(mNormalizedMaxValue);
        float lineTop = centerY - mLineHeight / 2;
        float lineBottom = centerY + mLineHeight / 2;

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mNoRangeColor);
        // The whole line goes down first in the no-range colour, and the range part is painted
        // over it.
        canvas.drawRect(normalizedToScreen(0d), lineTop, normalizedToScreen(1d), lineBottom, mPaint);
        mPaint.setColor(mRangeColor);
        canvas.drawRect(minX, lineTop, maxX, lineBottom, mPaint);

        // Thumbs are drawn last so they cover the line's ends.
        drawThumb(canvas, minX, centerY, mPressedThumb == THUMB_MIN);
        drawThumb(canvas, maxX, centerY, mPressedThumb == THUMB_MAX);
    }

    /**
     * A thumb is a circle in the range colour; the pressed one gets a no-range coloured centre.
     */
    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        mPaint.setColor(mRangeColor);
        canvas.drawCircle(x, y, mThumbRadius, mPaint);
        if (pressed) {
            mPaint.setColor(mNoRangeColor);
            canvas.drawCircle(x, y, mThumbRadius / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressedThumb = findThumb(event.getX());
                if (mPressedThumb == THUMB_NONE) {
                    // Returning false on a down away from both thumbs means this view gets no
                    // further events of that gesture.
                    return false;
                }
                setPressed(true);
                // Keeps a scrolling parent from taking the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                trackTouchEvent(event);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb != THUMB_NONE) {
                    trackTouchEvent(event);
                    if (mNotifyWhileDragging) {
                        notifyListener();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mPressedThumb != THUMB_NONE) {
                    trackTouchEvent(event);
                    mPressedThumb = THUMB_NONE;
                    setPressed(false);
                    invalidate();
                    notifyListener();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Ends the press without reporting; values changed by earlier moves stay where the
                // drag left them.
                mPressedThumb = THUMB_NONE;
                setPressed(false);
                invalidate();
                break;
        }
        return true;
    }

    /**
     * The thumb nearer the touch, if within twice the thumb radius; when both sit on the same
     * spot, the one that can still move in the touch's direction.
     */
    private int findThumb(float x) {
        float minX = normalizedToScreen(mNormalizedMinValue);
        float maxX = normalizedToScreen(mNormalizedMaxValue);
        float minDistance = Math.abs(x - minX);
        float maxDistance = Math.abs(x - maxX);
        float touchRadius = 2 * mThumbRadius;
        // Touches count up to two radii from a thumb's centre.
        if (minDistance > touchRadius && maxDistance > touchRadius) {
            return THUMB_NONE;
        }
        if (minDistance == maxDistance) {
            // Both thumbs on one spot. A touch left of them, or at the right end where max can no
            // longer grow, takes min; otherwise max. Example: both at 1 gives min.
            return x < minX || mNormalizedMaxValue >= 1d ? THUMB_MIN : THUMB_MAX;
        }
        return minDistance < maxDistance ? THUMB_MIN : THUMB_MAX;
    }

    private void trackTouchEvent(MotionEvent event) {
        double normalized = screenToNormalized(event.getX());
        if (mPressedThumb == THUMB_MIN) {
            // Dragging one thumb past the other leaves both on the same spot; min never exceeds
            // max.
            mNormalizedMinValue = Math.min(normalized, mNormalizedMaxValue);
        } else {
            mNormalizedMaxValue = Math.max(normalized, mNormalizedMinValue);
        }
        invalidate();
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
