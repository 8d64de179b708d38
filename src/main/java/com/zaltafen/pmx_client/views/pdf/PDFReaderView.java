package com.zaltafen.pmx_client.views.pdf;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

import com.artifex.mupdfdemo.MuPDFView;
import com.artifex.mupdfdemo.PageView;

/**
 * Shows the adapter's page view for the displayed index, fitted into the reader, and lets the user
 * zoom it (pinch, double tap) and move it. Scale, scrolling and taps are reported to the page view
 * through its MuPDFView callbacks. A page smaller than the reader is centred.
 */
public class PDFReaderView extends ViewGroup {

    private static final float MIN_SCALE = 1f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private Adapter mAdapter;
    private int mDisplayedViewIndex;
    private View mPageView;
    private float mScale = MIN_SCALE;
    private float mMaxScale = 5f;
    private boolean mIsZoomEnabled = true;
    private boolean mIsProgressIndicatorEnabled;
    // Where the page view's top left corner lies in the reader.
    private int mPageLeft;
    private int mPageTop;
    // Whether the page moved or was scaled since the finger went down.
    private boolean mHasMoved;

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;
    private final Scroller mScroller;

    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                movePageTo(mScroller.getCurrX(), mScroller.getCurrY());
                postOnAnimation(this);
            }
            else {
                settle();
            }
        }
    };

    public PDFReaderView(Context context) {
        super(context);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        removePageView();
    }

    public void setDisplayedViewIndex(int index) {
        mDisplayedViewIndex = index;
        removePageView();
    }

    public void setIsZoomEnabled(boolean isZoomEnabled) {
        mIsZoomEnabled = isZoomEnabled;
    }

    public void setIsProgressIndicatorEnabled(boolean isProgressIndicatorEnabled) {
        mIsProgressIndicatorEnabled = isProgressIndicatorEnabled;
        if (mPageView != null) {
            ((PageView) mPageView).setIsProgressIndicatorEnabled(isProgressIndicatorEnabled);
        }
    }

    public void setMaxScale(float maxScale) {
        mMaxScale = maxScale;
    }

    /**
     * Back to the fitted, centred page.
     */
    public void zoomOut() {
        if (mPageView != null && mScale > MIN_SCALE) {
            mScroller.forceFinished(true);
            scalePage(MIN_SCALE, getWidth() / 2f, getHeight() / 2f);
            ((PageView) mPageView).updateHq();
        }
    }

    private void removePageView() {
        // A fling still running would move the page view that is gone.
        removeCallbacks(mFlingRunnable);
        removeAllViews();
        mPageView = null;
        mScale = MIN_SCALE;
    }

    /**
     * The reader takes all the room it is given, whatever its layout params say.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * The page view is made on the first layout that gives the reader a size, because the adapter
     * sizes it by the reader.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mPageView == null && mAdapter != null && getWidth() > 0 && getHeight() > 0) {
            mPageView = mAdapter.getView(mDisplayedViewIndex, null, this);
            ((PageView) mPageView).setIsProgressIndicatorEnabled(mIsProgressIndicatorEnabled);
            addViewInLayout(mPageView, 0, generateDefaultLayoutParams(), true);
            layoutPageView();
            ((MuPDFView) mPageView).setScale(mScale);
        }
        else if (mPageView != null) {
            layoutPageView();
        }
    }

    /**
     * Measures the page view at the size that fits the reader times the scale and places it at
     * (mPageLeft, mPageTop), kept within bounds.
     */
    private void layoutPageView() {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mPageView.measure(unspecified, unspecified);
        float fitScale = Math.min((float) getWidth() / mPageView.getMeasuredWidth(), (float) getHeight() / mPageView.getMeasuredHeight());
        int width = (int) (mPageView.getMeasuredWidth() * fitScale * mScale);
        int height = (int) (mPageView.getMeasuredHeight() * fitScale * mScale);
        mPageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        mPageLeft = clampPosition(mPageLeft, getWidth(), width);
        mPageTop = clampPosition(mPageTop, getHeight(), height);
        mPageView.layout(mPageLeft, mPageTop, mPageLeft + width, mPageTop + height);
    }

    /**
     * A page smaller than the reader is centred; a larger one may move only until its edge meets
     * the reader's edge. Example: reader 1000, page 1500 allows positions from -500 to 0.
     */
    private static int clampPosition(int position, int readerSize, int pageSize) {
        if (pageSize <= readerSize) {
            return (readerSize - pageSize) / 2;
        }
        return Math.max(readerSize - pageSize, Math.min(0, position));
    }

    /**
     * Scales the page view so that the point under (focusX, focusY) stays there. The sharp patch
     * is drawn only once the scale stops changing.
     */
    private void scalePage(float scale, float focusX, float focusY) {
        float factor = scale / mScale;
        mScale = scale;
        mPageLeft = (int) (focusX - (focusX - mPageLeft) * factor);
        mPageTop = (int) (focusY - (focusY - mPageTop) * factor);
        layoutPageView();
        ((MuPDFView) mPageView).setScale(mScale);
    }

    private void movePageTo(int left, int top) {
        int previousLeft = mPageView.getLeft();
        int previousTop = mPageView.getTop();
        mPageLeft = left;
        mPageTop = top;
        layoutPageView();
        if (mPageView.getLeft() != previousLeft || mPageView.getTop() != previousTop) {
            mHasMoved = true;
            ((MuPDFView) mPageView).onScroll();
        }
    }

    /**
     * The page has come to rest: the visible part is drawn sharply and the page view told.
     */
    private void settle() {
        ((PageView) mPageView).updateHq();
        ((MuPDFView) mPageView).onScrollSettled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPageView == null) {
            return false;
        }

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mHasMoved = false;
        }

        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        // A fling started by this lifting settles when it ends.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mHasMoved && mScroller.isFinished()) {
            settle();
        }
        return true;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // While pinching, the scale listener moves the page.
            if (!mScaleGestureDetector.isInProgress()) {
                movePageTo(mPageLeft - (int) distanceX, mPageTop - (int) distanceY);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mScale > MIN_SCALE && !mScaleGestureDetector.isInProgress()) {
                mScroller.fling(mPageLeft, mPageTop, (int) velocityX, (int) velocityY,
                        Math.min(0, getWidth() - mPageView.getWidth()), 0, Math.min(0, getHeight() - mPageView.getHeight()), 0);
                postOnAnimation(mFlingRunnable);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            ((MuPDFView) mPageView).passClickEvent(e.getX(), e.getY());
            return true;
        }

        /**
         * Zooms in to twice the fitted size around the tap, or back out when zoomed.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            ((MuPDFView) mPageView).passDoubleClickEvent(e.getX(), e.getY());
            if (mIsZoomEnabled) {
                mScroller.forceFinished(true);
                scalePage(mScale > MIN_SCALE ? MIN_SCALE : Math.max(MIN_SCALE, Math.min(DOUBLE_TAP_SCALE, mMaxScale)), e.getX(), e.getY());
                ((PageView) mPageView).updateHq();
            }
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return mIsZoomEnabled;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = Math.min(Math.max(mScale * detector.getScaleFactor(), MIN_SCALE), mMaxScale);
            if (scale != mScale) {
                mHasMoved = true;
                scalePage(scale, detector.getFocusX(), detector.getFocusY());
            }
            return true;
        }
    }
}
