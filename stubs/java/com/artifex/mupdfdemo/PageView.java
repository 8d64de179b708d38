/*
 * Stand-in for MuPDF (the Android demo library, com.artifex.mupdfdemo), rendering through PDFBox:
 * the draw tasks of the subclasses render with MuPDFCore, which hands on to PDFBox.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * A view of one page. The whole page is drawn in the background at the size that fits the parent
 * and shown in an ImageView, which stretches it when the reader zooms; once zoomed, updateHq draws
 * the visible part sharply at the zoomed size in a second ImageView on top.
 */
public abstract class PageView extends ViewGroup {

    /**
     * No overlay is drawn for search boxes, link areas or selected text, unlike MuPDF's PageView,
     * which draws them over the page.
     */
    protected int mPageNumber;

    private final Point mParentSize;
    // The page's size fitted into the parent; the parent's size while the page is blank.
    private Point mSize;
    private final ImageView mEntire;
    private DrawTask mDrawEntire;
    private ImageView mPatch;
    // The zoomed view size and the area, in view coordinates, that the shown patch was drawn for.
    private Point mPatchViewSize;
    private Rect mPatchArea;
    private DrawTask mDrawPatch;
    private ProgressBar mBusyIndicator;
    private boolean mIsProgressIndicatorEnabled;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public PageView(Context context, Point parentSize) {
        super(context);
        mParentSize = parentSize;
        mSize = parentSize;
        mEntire = new ImageView(context);
        mEntire.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mEntire);
    }

    /**
     * The task that draws into bm the patch at (patchX, patchY), patchWidth x patchHeight, of the
     * page drawn at sizeX x sizeY.
     */
    protected abstract CancellableTaskDefinition<Void, Void> getDrawPageTask(Bitmap bm, int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight);

    /**
     * Like getDrawPageTask, for a bitmap that already shows the patch. MuPDF uses it after
     * annotations change; nothing here changes a page, so PageView itself only draws.
     */
    protected abstract CancellableTaskDefinition<Void, Void> getUpdatePageTask(Bitmap bm, int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight);

    protected abstract void addMarkup(PointF[] quadPoints, Annotation.Type type);

    protected abstract float getScale();

    protected abstract TextWord[][] getText();

    protected abstract LinkInfo[] getLinkInfo();

    /**
     * Called once the whole page's bitmap is shown.
     */
    protected void onEntireBitmapSet() {
        // Subclasses announce it; the page view itself has nothing more to do.
    }

    /**
     * Shows the page empty, with the busy indicator, until setPage gives its size.
     */
    public void blank(int page) {
        cancelDraw();
        clearBitmaps();
        mPageNumber = page;
        mSize = mParentSize;
        showBusyIndicator();
        requestLayout();
    }

    /**
     * Fits a page of size (in points) into the parent and draws it in the background.
     */
    public void setPage(int page, PointF size) {
        cancelDraw();
        clearBitmaps();
        mPageNumber = page;
        float scale = Math.min(mParentSize.x / size.x, mParentSize.y / size.y);
        mSize = new Point((int) (size.x * scale), (int) (size.y * scale));
        showBusyIndicator();

        final Bitmap bitmap = Bitmap.createBitmap(mSize.x, mSize.y, Bitmap.Config.ARGB_8888);
        mDrawEntire = new DrawTask(getDrawPageTask(bitmap, mSize.x, mSize.y, 0, 0, mSize.x, mSize.y)) {
            @Override
            void onDrawn() {
                mDrawEntire = null;
                removeBusyIndicator();
                mEntire.setImageBitmap(bitmap);
                onEntireBitmapSet();
            }
        };
        mDrawEntire.start();
        requestLayout();
    }

    public int getPage() {
        return mPageNumber;
    }

    /** Calls off the draws that are still running; their bitmaps are then not shown. */
    public void cancelDraw() {
        if (mDrawEntire != null) {
            mDrawEntire.abort();
            mDrawEntire = null;
        }
        if (mDrawPatch != null) {
            mDrawPatch.abort();
            mDrawPatch = null;
        }
    }

    /**
     * Stops drawing and lets go of the bitmaps. May be called from any thread: the work is done on
     * the main thread.
     */
    public void releaseResources() {
        // Posted to the main thread, unlike MuPDF's PageView, which cancels and clears at once on
        // the caller's thread; until the post runs, a finished draw may still show its bitmap.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                cancelDraw();
                clearBitmaps();
                removeBusyIndicator();
            }
        });
    }

    public void setIsProgressIndicatorEnabled(boolean isProgressIndicatorEnabled) {
        mIsProgressIndicatorEnabled = isProgressIndicatorEnabled;
        if (mBusyIndicator != null) {
            mBusyIndicator.setVisibility(isProgressIndicatorEnabled ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Draws the part of the page that the parent shows at the view's current (zoomed) size, when
     * that differs from the fitted size; at the fitted size the whole-page bitmap is sharp and the
     * patch is dropped. Example: a 1000 x 1400 page view zoomed to 2000 x 2800 at (-500, -700) in
     * a 1000 x 1400 parent gets the patch (500, 700, 1500, 2100).
     */
    public void updateHq() {
        Rect viewArea = new Rect(getLeft(), getTop(), getRight(), getBottom());
        if (viewArea.width() == mSize.x || viewArea.height() == mSize.y) {
            if (mDrawPatch != null) {
                mDrawPatch.abort();
                mDrawPatch = null;
            }
            if (mPatch != null) {
                mPatch.setImageBitmap(null);
            }
            mPatchViewSize = null;
            mPatchArea = null;
            return;
        }

        final Point patchViewSize = new Point(viewArea.width(), viewArea.height());
        final Rect patchArea = new Rect(0, 0, mParentSize.x, mParentSize.y);
        if (!patchArea.intersect(viewArea)) {
            return;
        }
        patchArea.offset(-viewArea.left, -viewArea.top);
        if (patchArea.equals(mPatchArea) && patchViewSize.equals(mPatchViewSize)) {
            return;
        }

        if (mDrawPatch != null) {
            mDrawPatch.abort();
        }
        if (mPatch == null) {
            mPatch = new ImageView(getContext());
            mPatch.setScaleType(ImageView.ScaleType.FIT_XY);
            // Above the whole page, below the busy indicator.
            addView(mPatch, 1);
        }

        // A new bitmap for each patch, where MuPDF's PageView draws every patch into one bitmap
        // shared by all page views.
        final Bitmap bitmap = Bitmap.createBitmap(patchArea.width(), patchArea.height(), Bitmap.Config.ARGB_8888);
        mDrawPatch = new DrawTask(getDrawPageTask(bitmap, patchViewSize.x, patchViewSize.y, patchArea.left, patchArea.top, patchArea.width(), patchArea.height())) {
            @Override
            void onDrawn() {
                mDrawPatch = null;
                // A patch drawn for a size the view no longer has would show at the wrong scale.
                if (getWidth() == patchViewSize.x && getHeight() == patchViewSize.y) {
                    mPatchViewSize = patchViewSize;
                    mPatchArea = patchArea;
                    mPatch.setImageBitmap(bitmap);
                    mPatch.measure(MeasureSpec.makeMeasureSpec(patchArea.width(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(patchArea.height(), MeasureSpec.EXACTLY));
                    mPatch.layout(patchArea.left, patchArea.top, patchArea.right, patchArea.bottom);
                }
            }
        };
        mDrawPatch.start();
    }

    /**
     * Without a size from the parent the view wants the page's fitted size; the reader then
     * measures it exactly at the zoomed size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? mSize.x : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? mSize.y : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        mEntire.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        if (mBusyIndicator != null) {
            int limit = Math.min(mParentSize.x, mParentSize.y) / 2;
            mBusyIndicator.measure(MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        mEntire.layout(0, 0, width, height);

        if (mPatch != null) {
            if (mPatchViewSize != null && mPatchViewSize.x == width && mPatchViewSize.y == height) {
                mPatch.layout(mPatchArea.left, mPatchArea.top, mPatchArea.right, mPatchArea.bottom);
            }
            else {
                // Zoomed since the patch was drawn: it is hidden until updateHq draws a new one.
                mPatchViewSize = null;
                mPatchArea = null;
                mPatch.layout(0, 0, 0, 0);
            }
        }

        if (mBusyIndicator != null) {
            int busyWidth = mBusyIndicator.getMeasuredWidth();
            int busyHeight = mBusyIndicator.getMeasuredHeight();
            mBusyIndicator.layout((width - busyWidth) / 2, (height - busyHeight) / 2, (width + busyWidth) / 2, (height + busyHeight) / 2);
        }
    }

    private void clearBitmaps() {
        mEntire.setImageBitmap(null);
        if (mPatch != null) {
            mPatch.setImageBitmap(null);
        }
        mPatchViewSize = null;
        mPatchArea = null;
    }

    private void showBusyIndicator() {
        if (mBusyIndicator == null) {
            mBusyIndicator = new ProgressBar(getContext());
            mBusyIndicator.setIndeterminate(true);
            addView(mBusyIndicator);
        }
        mBusyIndicator.setVisibility(mIsProgressIndicatorEnabled ? VISIBLE : INVISIBLE);
    }

    private void removeBusyIndicator() {
        if (mBusyIndicator != null) {
            removeView(mBusyIndicator);
            mBusyIndicator = null;
        }
    }

    /**
     * Runs a draw task on a background thread and, unless it was called off, hands over on the
     * main thread. The task's cleanup runs on the main thread once the work has stopped.
     */
    private abstract static class DrawTask extends AsyncTask<Void, Void, Void> {

        private final CancellableTaskDefinition<Void, Void> mTask;

        DrawTask(CancellableTaskDefinition<Void, Void> task) {
            mTask = task;
        }

        void start() {
            executeOnExecutor(THREAD_POOL_EXECUTOR);
        }

        void abort() {
            mTask.doCancel();
            cancel(false);
        }

        abstract void onDrawn();

        @Override
        protected Void doInBackground(Void... params) {
            if (!isCancelled()) {
                mTask.doInBackground();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mTask.doCleanup();
            onDrawn();
        }

        @Override
        protected void onCancelled(Void result) {
            mTask.doCleanup();
        }
    }
}
