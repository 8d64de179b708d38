/*
 * Stand-in for MuPDF (the Android demo library, com.artifex.mupdfdemo), rendering through PDFBox.
 */
package com.artifex.mupdfdemo;

/**
 * What the reader tells a page view: its scale, its scrolling and the taps on it; plus the
 * selection, annotation and drawing calls of MuPDF, which the light page views do not handle.
 */
public interface MuPDFView {

    void setScale(float scale);

    /** The page moved while the user scrolls. */
    void onScroll();

    /** The page came to rest after a scroll, a fling or a pinch. */
    void onScrollSettled();

    /** A single tap at (x, y) in the reader's coordinates. */
    Hit passClickEvent(float x, float y);

    void passDoubleClickEvent(float x, float y);

    LinkInfo hitLink(float x, float y);

    boolean copySelection();

    boolean markupSelection(Annotation.Type type);

    void deleteSelectedAnnotation();

    void deselectAnnotation();

    boolean saveDraw();

    void setChangeReporter(Runnable reporter);
}
