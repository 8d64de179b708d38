/*
 * Stand-in for MuPDF (the Android demo library, com.artifex.mupdfdemo), rendering through PDFBox:
 * the document is opened with PDFBox and each patch is rendered by PDFBox's PDFRenderer.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * One open PDF document. Its methods are synchronized because PDFBox documents must not be used
 * by two threads at once; after onDestroy, draws leave their bitmaps as they are.
 */
public class MuPDFCore {

    private static final String LOG_TAG = MuPDFCore.class.getSimpleName();

    private final String mFileName;
    private PDDocument mDocument;
    private PDFRenderer mRenderer;

    /**
     * Opens the document from data, the file's bytes (the files on disk are encrypted), or from
     * the file at path when data is null. path is kept as the file name either way.
     */
    public MuPDFCore(Context context, String path, byte[] data) throws IOException {
        mFileName = path;
        mDocument = data != null ? PDDocument.load(data) : PDDocument.load(new File(path));
        mRenderer = new PDFRenderer(mDocument);
    }

    public synchronized int countPages() {
        return mDocument.getNumberOfPages();
    }

    /**
     * The page's size in points as it is shown, so a page rotated by 90 or 270 degrees has width
     * and height swapped.
     */
    public synchronized PointF getPageSize(int page) {
        PDPage pdPage = mDocument.getPage(page);
        PDRectangle box = pdPage.getCropBox();
        if (pdPage.getRotation() % 180 != 0) {
            return new PointF(box.getHeight(), box.getWidth());
        }
        return new PointF(box.getWidth(), box.getHeight());
    }

    /**
     * Renders the page scaled to pageW x pageH pixels and puts the patch of it that starts at
     * (patchX, patchY) and is patchW x patchH big into bm at (0, 0), cut to bm's size. Example:
     * pageW 1200, patchX 400 and patchW 600 give the middle third of the page's width.
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, Cookie cookie) {
        int width = Math.min(patchW, bm.getWidth());
        int height = Math.min(patchH, bm.getHeight());
        if (mDocument == null || cookie.mAborted || width <= 0 || height <= 0) {
            return;
        }

        PointF size = getPageSize(page);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            // White outside the page and under it, as paper; PDFBox clears the page with the
            // background colour.
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, width, height);
            graphics.translate(-patchX, -patchY);
            mRenderer.renderPageToGraphics(page, graphics, pageW / size.x, pageH / size.y);
        }
        catch (IOException e) {
            Log.e(LOG_TAG, ":: drawPage :: " + mFileName, e);
            return;
        }
        finally {
            graphics.dispose();
        }

        if (!cookie.mAborted) {
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            bm.setPixels(pixels, 0, width, 0, 0, width, height);
        }
    }

    /**
     * Redraws a patch into a bitmap that already shows it. MuPDF redraws only what annotations
     * changed; nothing here changes a page, so the whole patch is rendered again.
     */
    public void updatePage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, Cookie cookie) {
        drawPage(bm, page, pageW, pageH, patchX, patchY, patchW, patchH, cookie);
    }

    /** The path the core was opened with. */
    public String getFileName() {
        return mFileName;
    }

    /** Closes the document; may be called from any thread. */
    public synchronized void onDestroy() {
        try {
            mDocument.close();
        }
        catch (IOException e) {
            Log.e(LOG_TAG, ":: onDestroy :: " + mFileName, e);
        }
        mDocument = null;
        mRenderer = null;
    }

    /**
     * Lets a draw that has not yet put its pixels into the bitmap be called off. PDFBox cannot stop
     * inside a page, so the draw looks at the cookie before rendering and before copying.
     */
    public class Cookie {

        private volatile boolean mAborted;

        public void abort() {
            mAborted = true;
        }

        /** Nothing is held outside Java; a destroyed cookie stops any draw still holding it. */
        public void destroy() {
            mAborted = true;
        }
    }
}
