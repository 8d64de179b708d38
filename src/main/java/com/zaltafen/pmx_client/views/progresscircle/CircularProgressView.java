package com.zaltafen.pmx_client.views.progresscircle;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.zaltafen.pmx_client.R;

/**
 * Indeterminate circular progress indicator: an arc that turns and grows and shrinks while the
 * view is shown. Colour and stroke width come from the cpvColor and cpvThickness attributes.
 */
public class CircularProgressView extends View {

    /**
     * One animator cycle in ms. In it the arc turns 720 degrees and swells and shrinks once.
     */
    private static final int ROTATION_DURATION = 1500;
    /**
     * Sweep bounds in degrees; onDraw keeps the arc between 20 and 280.
     */
    private static final float MIN_SWEEP = 20f;
    private static final float MAX_SWEEP = 280f;

    private Paint mPaint;
    private RectF mBounds = new RectF();
    private float mThickness;
    private ValueAnimator mAnimator;
    /**
     * Animator value in [0, 1], read by onDraw.
     */
    private float mAnimatedFraction;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleAttributeSet(context, attrs);
        initAnimator();
    }

    private void handleAttributeSet(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircularProgressView, 0, 0);
        try {
            int color = typedArray.getColor(R.styleable.CircularProgressView_cpvColor,
                    getResources().getColor(R.color.active));
            // 4 dp when the layout gives no thickness.
            mThickness = typedArray.getDimension(R.styleable.CircularProgressView_cpvThickness,
                    4 * getResources().getDisplayMetrics().density);
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(mThickness);
            mPaint.setColor(color);
        } finally {
            typedArray.recycle();
        }
    }

    private void initAnimator() {
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(ROTATION_DURATION);
        // It repeats until dismiss or onDetachedFromWindow cancels it.
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // Linear, so the turning speed is even. The growing and shrinking come from the sine in
        // onDraw.
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAnimatedFraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    public void show() {
        setVisibility(VISIBLE);
        startAnimation();
    }

    public void dismiss() {
        // Cancel first, so the infinite animator does not keep running for a hidden view.
        mAnimator.cancel();
        setVisibility(GONE);
    }

    private void startAnimation() {
        // show may be called while the arc spins. Starting a running ValueAnimator again would
        // restart it from 0 and make the arc jump.
        if (!mAnimator.isStarted()) {
            mAnimator.start();
        }
    }

    /**
     * A view that is visible in its layout spins from the start.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mAnimator.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * wrap_content gives a 48 dp circle.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 48 dp. resolveSize keeps an exact size and caps this one under AT_MOST.
        int defaultSize = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The circle is the largest square inside the padding, centred.
        int width = w - getPaddingLeft() - getPaddingRight();
        int height = h - getPaddingTop() - getPaddingBottom();
        int size = Math.min(width, height);
        // Half the stroke is inset on each side so the stroke stays inside the square. For
        // example, a 100 px square with an 8 px stroke gives bounds 4 to 96, and the stroke's
        // outer edge reaches 0 and 100.
        float left = getPaddingLeft() + (width - size) / 2f + mThickness / 2;
        float top = getPaddingTop() + (height - size) / 2f + mThickness / 2;
        mBounds.set(left, top, left + size - mThickness, top + size - mThickness);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arc turns twice per cycle while its length swells between MIN_SWEEP and MAX_SWEEP;
        // it starts half way, so a still frame shows a clear arc.
        float swell = (float) (1 - Math.sin(mAnimatedFraction * 2 * Math.PI)) / 2;
        // At fraction 0 swell is 0.5 and sweep is 150. At 0.25 swell is 0 and sweep is 20. At 0.75
        // swell is 1 and sweep is 280.
        float sweep = MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * swell;
        // Canvas angles start at 3 o'clock and run clockwise, so -90 is the top. Subtracting sweep
        // / 2 centres the arc there: at fraction 0 it runs from -165 to -15.
        float start = mAnimatedFraction * 720f - 90f - sweep / 2;
        canvas.drawArc(mBounds, start, sweep, false, mPaint);
    }
}
