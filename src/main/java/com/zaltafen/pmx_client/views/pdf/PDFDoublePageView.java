/*
 * Shows two PDF documents side by side as one double-width page, each half drawn by its own
 * MuPDFCore at the same mPageNumber. setPage doubles the reported width. The background draw and
 * update tasks then split each requested patch by how far its left edge lies from the seam between
 * the halves. The patch is rendered by the left core alone, by the right core alone, or by both
 * into temporary bitmaps that are then copied into the caller's bitmap. Releasing resources
 * destroys both cores on a new thread.
 */
package com.zaltafen.pmx_client.views.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;

import com.artifex.mupdfdemo.CancellableTaskDefinition;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFDoublePageCancellableTaskDefinition;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.PDFBitmapSetEvent;

public class PDFDoublePageView extends LightPDFPageView {

    private static final String LOG_TAG = PDFDoublePageView.class.getSimpleName();

    private MuPDFCore mLeftCore;
    private MuPDFCore mRightCore;

    private DisplayMetrics mDisplayMetrics;

    public PDFDoublePageView(Context context, MuPDFCore leftCore, MuPDFCore rightCore, Point parentSize) {
        super(context, parentSize);
        mLeftCore = leftCore;
        mRightCore = rightCore;
        mDisplayMetrics = getContext().getResources().getDisplayMetrics();
    }

    @Override
    protected CancellableTaskDefinition<Void, Void> getDrawPageTask(final Bitmap mergedBitmap, final int sizeX, final int sizeY, final int patchX, final int patchY, final int patchWidth, final int patchHeight) {
        return new MuPDFDoublePageCancellableTaskDefinition<Void, Void>(mLeftCore, mRightCore) {

            @Override
            public Void doInBackground(MuPDFCore.Cookie leftCookie, MuPDFCore.Cookie rightCookie, Void ... params) {
                handleDrawPage(leftCookie, rightCookie, sizeX, patchX, sizeY, patchY, patchWidth, patchHeight, mergedBitmap);
                return null;
            }
        };
    }

    private void handleDrawPage(MuPDFCore.Cookie leftCookie, MuPDFCore.Cookie rightCookie, int sizeX, int patchX, int sizeY, int patchY, int patchWidth, int patchHeight, Bitmap mergedBitmap) {
        // rightOffset is the distance from the patch's left edge to the seam. With sizeX 4000
        // (half 2000) and a 1080 px wide screen: patchX 1500 gives 500, so the halves are merged;
        // patchX 500 gives 1500, so only the left page is drawn; patchX 2300 gives -300, so only
        // the right page is drawn, from its x 300.
        int halfSizeX = sizeX / 2;
        int rightOffset = halfSizeX - patchX;

        if (shouldMergedPages(rightOffset)) {
            drawMergedPage(leftCookie, rightCookie, halfSizeX, sizeY, patchX, patchY, patchWidth, patchHeight, mergedBitmap);
        }
        else if (shouldDrawOnlyLeftPage(rightOffset)) {
            mLeftCore.drawPage(mergedBitmap, mPageNumber, halfSizeX, sizeY, patchX, patchY, patchWidth, patchHeight, leftCookie);
        }
        else {
            /* draw only right page */
            mRightCore.drawPage(mergedBitmap, mPageNumber, halfSizeX, sizeY, -rightOffset, patchY, patchWidth, patchHeight, rightCookie);
        }
    }

    private boolean shouldMergedPages(int rightOffset) {
        // Merging is chosen when the seam lies right of the patch start by less than the display
        // width; the test uses the display width, not patchWidth.
        return rightOffset > 0 && rightOffset < mDisplayMetrics.widthPixels;
    }

    private void drawMergedPage(MuPDFCore.Cookie leftCookie, MuPDFCore.Cookie rightCookie, int halfSizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight, Bitmap mergedBitmap) {
        // The left bitmap spans only from the patch start to the seam, while the right bitmap is a
        // full half wide and is rendered from page x 0, so its content begins exactly at the seam.
        int leftWidth = halfSizeX - patchX;
        Bitmap leftBitmap = Bitmap.createBitmap(leftWidth, sizeY, Bitmap.Config.ARGB_8888);
        Bitmap rightBitmap = Bitmap.createBitmap(halfSizeX, sizeY, Bitmap.Config.ARGB_8888);

        // Each page is laid out at half the width plus one dp in pixels, cast to int, for example
        // 2 extra px at density 2.
        mLeftCore.drawPage(leftBitmap, mPageNumber, halfSizeX + (int) (mDisplayMetrics.density * 1), sizeY, patchX, patchY, leftWidth, patchHeight, leftCookie);
        mRightCore.drawPage(rightBitmap, mPageNumber, halfSizeX + (int) (mDisplayMetrics.density * 1), sizeY, 0, patchY, patchWidth, patchHeight, rightCookie);

        // The right part is placed at x = leftWidth, directly after the left part; whatever
        // extends past the merged bitmap's edge is clipped by the canvas.
        mergeBitmaps(mergedBitmap, leftBitmap, rightBitmap, leftWidth);
    }

    /**
     * Draws into the caller's bitmap in place and returns that same object.
     */
    private Bitmap mergeBitmaps(Bitmap mergedBitmap, Bitmap leftBitmap, Bitmap rightBitmap, int leftWidth) {
        Canvas canvas = new Canvas(mergedBitmap);
        canvas.drawBitmap(leftBitmap, 0, 0, null);
        canvas.drawBitmap(rightBitmap, leftWidth, 0, null);

        return mergedBitmap;
    }

    /**
     * Splits the patch the same way as the draw task, but calls the cores' updatePage instead of
     * drawPage.
     */
    @Override
    protected CancellableTaskDefinition<Void, Void> getUpdatePageTask(final Bitmap mergedBitmap, final int sizeX, final int sizeY, final int patchX, final int patchY, final int patchWidth, final int patchHeight) {
        return new MuPDFDoublePageCancellableTaskDefinition<Void, Void>(mLeftCore, mRightCore) {

            @Override
            public Void doInBackground(MuPDFCore.Cookie leftCookie, MuPDFCore.Cookie rightCookie, Void ... params) {
                handleUpdatePage(leftCookie, rightCookie, sizeX, patchX, sizeY, patchY, patchWidth, patchHeight, mergedBitmap);
                return null;
            }
        };
    }

    private void handleUpdatePage(MuPDFCore.Cookie leftCookie, MuPDFCore.Cookie rightCookie, int sizeX, int patchX, int sizeY, int patchY, int patchWidth, int patchHeight, Bitmap mergedBitmap) {
        int halfSizeX = sizeX / 2;
        int rightOffset = halfSizeX - patchX;

        if (shouldMergedPages(rightOffset)) {
            updateMergedPage(leftCookie, rightCookie, halfSizeX, sizeY, patchX, patchY, patchWidth, patchHeight, mergedBitmap);
        }
        else if (shouldDrawOnlyLeftPage(rightOffset)) {
            mLeftCore.updatePage(mergedBitmap, mPageNumber, halfSizeX, sizeY, patchX, patchY, patchWidth, patchHeight, leftCookie);
        }
        else {
            mRightCore.updatePage(mergedBitmap, mPageNumber, halfSizeX, sizeY, -rightOffset, patchY, patchWidth, patchHeight, rightCookie);
        }
    }

    private void updateMergedPage(MuPDFCore.Cookie leftCookie, MuPDFCore.Cookie rightCookie, int halfSizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight, Bitmap mergedBitmap) {
        int leftWidth = halfSizeX - patchX;
        Bitmap leftBitmap = Bitmap.createBitmap(leftWidth, sizeY, Bitmap.Config.ARGB_8888);
        Bitmap rightBitmap = Bitmap.createBitmap(halfSizeX, sizeY, Bitmap.Config.ARGB_8888);

        mLeftCore.updatePage(leftBitmap, mPageNumber, halfSizeX + (int) (mDisplayMetrics.density * 1), sizeY, patchX, patchY, leftWidth, patchHeight, leftCookie);
        mRightCore.updatePage(rightBitmap, mPageNumber, halfSizeX + (int) (mDisplayMetrics.density * 1), sizeY, 0, patchY, patchWidth, patchHeight, rightCookie);

        mergeBitmaps(mergedBitmap, leftBitmap, rightBitmap, leftWidth);
    }

    @Override
    public void setPage(int page, PointF size) {
        // Doubling the width makes the base view size its page to hold both documents, which
        // halfSizeX later divides back. The PointF passed in is changed in place.
        size.x = size.x * 2;
        super.setPage(page, size);
    }

    @Override
    protected void onEntireBitmapSet() {
        super.onEntireBitmapSet();

        // The event names only the left document's file and is skipped when no left core was
        // given.
        if (mLeftCore != null) {
            EventBusProvider.getInstance().post(new PDFBitmapSetEvent(mLeftCore.getFileName()));
        }
    }

    @Override
    public void releaseResources() {
        try {
            // The cores and the base resources are destroyed off the calling thread; the catch
            // sees only a failure to start the thread, not errors raised inside run.
            new Thread(new Runnable() {
                @Override
                public synchronized void run() {
                    mLeftCore.onDestroy();
                    mRightCore.onDestroy();
                    PDFDoublePageView.super.releaseResources();
                }
            }).start();
        }
        catch (Exception e) {
            Log.e(LOG_TAG, " :: releaseResources :: ", e);
        }
    }

    /**
     * Reached only after the merge test fails, so a positive offset here means the seam is at
     * least one display width right of the patch start.
     */
    private boolean shouldDrawOnlyLeftPage(int rightOffset) {
        return rightOffset > 0;
    }
}
