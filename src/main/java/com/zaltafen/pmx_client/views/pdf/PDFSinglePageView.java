/*
 * Renders one page of a document for LightPDFPageView by handing it background tasks that draw or
 * update a bitmap patch through the MuPDFCore given at construction. The base view runs those
 * tasks. When the whole page bitmap is in place, the view posts an event on the event bus keyed by
 * the document's file name. releaseResources destroys the core and then the base resources, in
 * that order, on a new thread.
 */
package com.zaltafen.pmx_client.views.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import com.artifex.mupdfdemo.CancellableTaskDefinition;
import com.artifex.mupdfdemo.MuPDFCancellableTaskDefinition;
import com.artifex.mupdfdemo.MuPDFCore;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.PDFBitmapSetEvent;

/**
 * Shows one document's page, fitted into the parent.
 */
public class PDFSinglePageView extends LightPDFPageView {

    private static final String LOG_TAG = PDFSinglePageView.class.getSimpleName();

    /**
     * Set once in the constructor. Both task kinds and the bitmap-set event read it, and
     * releaseResources destroys it.
     */
    private MuPDFCore mCore;

    public PDFSinglePageView(Context context, MuPDFCore core, Point parentSize) {
        super(context, parentSize);
        mCore = core;
    }

    /**
     * Returns a task instead of drawing. The caller runs it later, and the cookie is handed on to
     * the core with each call.
     */
    @Override
    protected CancellableTaskDefinition<Void, Void> getDrawPageTask(final Bitmap bitmap, final int sizeX, final int sizeY, final int patchX, final int patchY, final int patchWidth, final int patchHeight) {
        return new MuPDFCancellableTaskDefinition<Void, Void>(mCore) {

            @Override
            public Void doInBackground(MuPDFCore.Cookie cookie, Void ... params) {
                // mPageNumber is read when the task runs, not when it is built, so the page
                // current at that moment is drawn. The page is scaled to sizeX by sizeY, and only
                // the patchWidth by patchHeight region at patchX, patchY goes into the bitmap.
                mCore.drawPage(bitmap, mPageNumber, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight, cookie);
                return null;
            }
        };
    }

    /**
     * Has the same shape as the draw task but calls updatePage on the given bitmap and patch.
     */
    @Override
    protected CancellableTaskDefinition<Void, Void> getUpdatePageTask(final Bitmap bitmap, final int sizeX, final int sizeY, final int patchX, final int patchY, final int patchWidth, final int patchHeight) {
        return new MuPDFCancellableTaskDefinition<Void, Void>(mCore) {

            @Override
            public Void doInBackground(MuPDFCore.Cookie cookie, Void ... params) {
                mCore.updatePage(bitmap, mPageNumber, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight, cookie);
                return null;
            }
        };
    }

    @Override
    protected void onEntireBitmapSet() {
        // The base class finishes its own handling before listeners hear of the bitmap.
        super.onEntireBitmapSet();

        // The presenter of the page whose file path this is shows the reader view.
        EventBusProvider.getInstance().post(new PDFBitmapSetEvent(mCore.getFileName()));
    }

    @Override
    public void releaseResources() {
        // The try covers only creating and starting the thread; anything thrown inside run happens
        // on that thread and is not caught here.
        try {
            // As in PDFDoublePageView: the core is destroyed and the base resources released on a
            // new background thread, so closing the document does not block the main thread.
            new Thread(new Runnable() {
                @Override
                public synchronized void run() {
                    // The core is destroyed before the base resources are released.
                    mCore.onDestroy();
                    PDFSinglePageView.super.releaseResources();
                }
            }).start();
        }
        catch (Exception e) {
            Log.e(LOG_TAG, " :: releaseResources :: ", e);
        }
    }
}
