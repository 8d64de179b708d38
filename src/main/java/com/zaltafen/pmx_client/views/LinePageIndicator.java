package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.zaltafen.pmx_client.R;

/**
 * Row of short lines, one per page of a ViewPager, centred in the view, with the current page's
 * line in the selected colour. It becomes the pager's page change listener and passes every event
 * on to the listener set with setOnPageChangeListener.
 */
public class LinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mLineWidth;
    private float mGapWidth;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private boolean mIsCircularViewPager;

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleAttributeSet(context, attrs);
    }

    private void handleAttributeSet(Context context, AttributeSet attrs) {
        final float density = getResources().getDisplayMetrics().density;
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LinePageIndicator, 0, 0);
        try {
            mPaintSelected.setColor(typedArray.getColor(R.styleable.LinePageIndicator_lpiSelectedColor, Color.WHITE));
            // An ARGB value: white at alpha 0x88, which is 136 of 255.
            mPaintUnselected.setColor(typedArray.getColor(R.styleable.LinePageIndicator_lpiUnselectedColor, 0x88FFFFFF));
            // Defaults in dp: lines 12 wide and 2 thick with 4 between them.
            mLineWidth = typedArray.getDimension(R.styleable.LinePageIndicator_lpiLineWidth, 12 * density);
            mGapWidth = typedArray.getDimension(R.styleable.LinePageIndicator_lpiGapWidth, 4 * density);
            float strokeWidth = typedArray.getDimension(R.styleable.LinePageIndicator_lpiStrokeWidth, 2 * density);
            mPaintSelected.setStrokeWidth(strokeWidth);
            mPaintUnselected.setStrokeWidth(strokeWidth);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * For a pager whose adapter adds a fake page at each end (see CircularViewPagerHandler): the
     * fake pages get no line and stand for the real page they mirror.
     */
    public void enableCircularViewPager() {
        mIsCircularViewPager = true;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // The pager holds only one such listener, so any earlier one is replaced. Callers register
        // through setOnPageChangeListener here instead.
        mViewPager.setOnPageChangeListener(this);
        // Read now so the first draw marks the right line before any onPageSelected.
        mCurrentPage = mViewPager.getCurrentItem();
        // The pager's adapter sets the number of lines, so the size is measured again.
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    private int getPageCount() {
        // Before setViewPager there are no pages; the pager has its adapter by then.
        if (mViewPager == null) {
            return 0;
        }
        // Requires the pager to have its adapter already, or this throws.
        int count = mViewPager.getAdapter().getCount();
        // For example, 5 adapter pages give 3 lines. Fewer than 2 pages give none.
        return mIsCircularViewPager ? Math.max(count - 2, 0) : count;
    }

    /**
     * In circular mode page 0 shows the last line, the last page the first line, and page n line
     * n - 1.
     */
    private int getLineIndex(int page, int count) {
        if (!mIsCircularViewPager) {
            return page;
        }
        if (page == 0) {
            return count - 1;
        }
        if (page == count + 1) {
            return 0;
        }
        return page - 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // For example, 3 lines of 12dp with 4dp gaps measure 3*12 + 2*4 = 44dp plus padding.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + count * mLineWidth + Math.max(count - 1, 0) * mGapWidth);
        // The height is one stroke plus padding.
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + mPaintSelected.getStrokeWidth());
        // resolveSize lets an exact or smaller at-most size win. When narrower than the lines,
        // onDraw centres them and they spill out equally on both sides.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        int selectedLine = getLineIndex(mCurrentPage, count);
        float lineAndGap = mLineWidth + mGapWidth;
        float indicatorWidth = count * lineAndGap - mGapWidth;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // For example, a 100-wide content area and a 44-wide row start at padding + 28.
        float left = getPaddingLeft() + (contentWidth - indicatorWidth) / 2f;
        // The lines sit on the vertical centre of the padded area.
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float startX = left + i * lineAndGap;
            canvas.drawLine(startX, y, startX + mLineWidth, y, i == selectedLine ? mPaintSelected : mPaintUnselected);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            // Only forwarded. The indicator changes its own state only in onPageSelected.
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The raw pager position is kept and mapped to a line at draw time, so enabling circular
        // mode later still shows correctly.
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
