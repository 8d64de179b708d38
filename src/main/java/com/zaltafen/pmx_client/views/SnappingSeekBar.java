package com.zaltafen.pmx_client.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zaltafen.pmx_client.R;

/**
 * Seek bar over a few items, one step per item with the item's title below it. The thumb follows
 * the finger and on release snaps to the nearest step; a change of item made by the user is
 * reported to the OnItemSelectionListener. Colours and text size come from the ssb* attributes.
 */
public class SnappingSeekBar extends View {

    private static final int SNAP_DURATION = 200;

    private String[] mItems = new String[0];
    private int mSelectedItemIndex;
    /** Thumb position along the track, 0 at the first item and 1 at the last. */
    private float mThumbPosition;
    private boolean mIsTouched;
    private OnItemSelectionListener mListener;
    private ValueAnimator mSnapAnimator;

    private Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mTextColor;
    private float mThumbRadius;
    private float mStepRadius;
    private float mTextGap;

    public interface OnItemSelectionListener {
        void onItemSelected(int newItemIndex, String newItemTitle);
    }

    public SnappingSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleAttributeSet(context, attrs);
    }

    private void handleAttributeSet(Context context, AttributeSet attrs) {
        final float density = getResources().getDisplayMetrics().density;
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SnappingSeekBar, 0, 0);
        try {
            mProgressPaint.setColor(typedArray.getColor(R.styleable.SnappingSeekBar_ssbProgressColor,
                    getResources().getColor(R.color.active)));
            mTrackPaint.setColor(typedArray.getColor(R.styleable.SnappingSeekBar_ssbTrackColor, Color.LTGRAY));
            mTextColor = typedArray.getColor(R.styleable.SnappingSeekBar_ssbTextColor, Color.GRAY);
            // 14 sp when the layout gives no text size.
            mTextPaint.setTextSize(typedArray.getDimension(R.styleable.SnappingSeekBar_ssbTextSize,
                    14 * getResources().getDisplayMetrics().scaledDensity));
        } finally {
            typedArray.recycle();
        }
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTrackPaint.setStrokeWidth(3 * density);
        mProgressPaint.setStrokeWidth(3 * density);
        mThumbRadius = 10 * density;
        mStepRadius = 4 * density;
        mTextGap = 6 * density;
    }

    public void setOnItemSelectionListener(OnItemSelectionListener listener) {
        mListener = listener;
    }

    public void setItems(String[] items) {
        mItems = items;
        // Keeps the index within the new items. Example: index 4 with 3 new items becomes 2; an
        // empty array gives 0.
        mSelectedItemIndex = Math.min(mSelectedItemIndex, Math.max(items.length - 1, 0));
        mThumbPosition = indexToPosition(mSelectedItemIndex);
        requestLayout();
        invalidate();
    }

    public int getSelectedItemIndex() {
        return mSelectedItemIndex;
    }

    /**
     * @return If a finger is on the seek bar, i.e. the user is choosing an item right now.
     */
    public boolean isTouched() {
        return mIsTouched;
    }

    /**
     * Selects the item at once, without telling the listener. Like the animated variant it ends a
     * drag that is going on.
     */
    public void setProgressToIndex(int index) {
        // Stops a running snap so it cannot overwrite this position afterwards.
        cancelSnapAnimation();
        mIsTouched = false;
        mSelectedItemIndex = index;
        mThumbPosition = indexToPosition(index);
        invalidate();
    }

    /**
     * Selects the item and slides the thumb there, without telling the listener;
     * getSelectedItemIndex returns the new index at once.
     */
    public void setProgressToIndexAnimated(int index) {
        mIsTouched = false;
        mSelectedItemIndex = index;
        animateThumbTo(indexToPosition(index));
    }

    private float indexToPosition(int index) {
        // With one item or none, every index sits at 0. Example: 5 items, index 3 gives 0.75.
        return mItems.length > 1 ? (float) index / (mItems.length - 1) : 0f;
    }

    private int positionToIndex(float position) {
        // Nearest step. Example: 5 items, position 0.6 gives 2.4, so 2; 0.625 gives 2.5, which
        // rounds up to 3.
        return Math.round(position * Math.max(mItems.length - 1, 0));
    }

    private void animateThumbTo(float position) {
        // Only one animator writes mThumbPosition at a time.
        cancelSnapAnimation();
        // Starts from wherever the thumb is now, so a cut-off animation carries on from its
        // stopping point.
        mSnapAnimator = ValueAnimator.ofFloat(mThumbPosition, position);
        mSnapAnimator.setDuration(SNAP_DURATION);
        mSnapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mThumbPosition = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mSnapAnimator.start();
    }

    private void cancelSnapAnimation() {
        if (mSnapAnimator != null) {
            mSnapAnimator.cancel();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultWidth = (int) (200 * getResources().getDisplayMetrics().density);
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? defaultWidth : MeasureSpec.getSize(widthMeasureSpec);
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        float textHeight = fontMetrics.descent - fontMetrics.ascent;
        // Height is the padding plus the thumb diameter, the gap and one line of text.
        int height = (int) Math.ceil(getPaddingTop() + 2 * mThumbRadius + mTextGap + textHeight + getPaddingBottom());
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    /**
     * The track is inset far enough for the thumb and for half of the widest title, so the first
     * and last titles are not cut off.
     */
    private float getTrackInset() {
        float inset = mThumbRadius;
        for (String item : mItems) {
            // Example: a widest title 60 px wide gives an inset of 30 px if that exceeds the thumb
            // radius.
            inset = Math.max(inset, mTextPaint.measureText(item) / 2);
        }
        return inset;
    }

    private float getTrackStart() {
        return getPaddingLeft() + getTrackInset();
    }

    private float getTrackLength() {
        // Never negative, so in a very narrow view all steps are drawn at the start.
        return Math.max(getWidth() - getPaddingLeft() - getPaddingRight() - 2 * getTrackInset(), 0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float start = getTrackStart();
        float length = getTrackLength();
        float centerY = getPaddingTop() + mThumbRadius;
        float thumbX = start + mThumbPosition * length;

        canvas.drawLine(start, centerY, start + length, centerY, mTrackPaint);
        canvas.drawLine(start, centerY, thumbX, centerY, mProgressPaint);

        // ascent is negative, so this puts the top of the text mTextGap below the thumb.
        float textY = centerY + mThumbRadius + mTextGap - mTextPaint.getFontMetrics().ascent;
        for (int i = 0; i < mItems.length; i++) {
            float x = start + indexToPosition(i) * length;
            // Steps at or behind the thumb take the progress colour.
            canvas.drawCircle(x, centerY, mStepRadius, indexToPosition(i) <= mThumbPosition ? mProgressPaint : mTrackPaint);
            // The title of the selected item is drawn in the progress colour.
            mTextPaint.setColor(i == mSelectedItemIndex ? mProgressPaint.getColor() : mTextColor);
            canvas.drawText(mItems[i], x, textY, mTextPaint);
        }
        canvas.drawCircle(thumbX, centerY, mThumbRadius, mProgressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no items there is nothing to select, and the gesture is left to other views.
        if (!isEnabled() || mItems.length == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsTouched = true;
                // A finger going down takes the thumb over from a running snap.
                cancelSnapAnimation();
                // Keeps a scrolling parent from taking the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveThumbTo(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag ended from code (e.g. a reset) is not followed any further.
                if (mIsTouched) {
                    moveThumbTo(event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsTouched) {
                    moveThumbTo(event.getX());
                    // Cleared before snapping, so isTouched is already false when the listener is
                    // called.
                    mIsTouched = false;
                    snapToNearestItem();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsTouched) {
                    mIsTouched = false;
                    // A cancelled drag slides back to the selected item and reports nothing.
                    animateThumbTo(indexToPosition(mSelectedItemIndex));
                }
                break;
        }
        return true;
    }

    private void moveThumbTo(float x) {
        float length = getTrackLength();
        // The position is clamped to 0..1, and a track of zero length puts the thumb at the start.
        mThumbPosition = length > 0 ? Math.max(0f, Math.min(1f, (x - getTrackStart()) / length)) : 0f;
        invalidate();
    }

    /**
     * The listener hears only of a new item; releasing on the selected one reports nothing.
     */
    private void snapToNearestItem() {
        int index = positionToIndex(mThumbPosition);
        // Animates even when the index is unchanged, so the thumb slides back onto its step.
        animateThumbTo(indexToPosition(index));
        if (index != mSelectedItemIndex) {
            mSelectedItemIndex = index;
            invalidate();
            if (mListener != null) {
                // index is within the items, because mThumbPosition is kept in 0..1.
                mListener.onItemSelected(index, mItems[index]);
            }
        }
    }
}
