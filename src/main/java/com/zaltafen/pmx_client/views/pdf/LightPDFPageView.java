/*
 * Serves as the base for page views that show rendered PDF pages without selection, annotation or
 * link support; those MuPDFView methods are stubs. Instead it reports page movement on the shared
 * event bus. Each scale change, scroll and settled scroll posts the current scale and position,
 * and scale changes also post zoom-in or zoom-out events. A tap is posted in unscaled page
 * coordinates rather than handled by the view.
 */
package com.zaltafen.pmx_client.views.pdf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;

import com.artifex.mupdfdemo.Annotation;
import com.artifex.mupdfdemo.Hit;
import com.artifex.mupdfdemo.LinkInfo;
import com.artifex.mupdfdemo.MuPDFView;
import com.artifex.mupdfdemo.PageView;
import com.artifex.mupdfdemo.TextWord;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.PDFViewZoomedInEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PDFViewZoomedOutEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderPageClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.TransformPageEvent;

public abstract class LightPDFPageView extends PageView implements MuPDFView {

    protected float mScale;
    /**
     * Records whether a zoom-in event has been posted, so that only one is sent each time the
     * scale rises above 1.
     */
    private boolean mIsZoomedIn;

    public LightPDFPageView(Context context, Point size) {
        super(context, size);
    }

    @Override
    public void setScale(float scale) {
        mScale = scale;
        invokeTransformPageEvent();
        handleInvokeZoomStateEvent(scale);
    }

    private void invokeTransformPageEvent() {
        EventBusProvider.getInstance().post(new TransformPageEvent(mScale, getX(), getY()));
    }

    /**
     * Zoom-in is posted only on the step past 1, but zoom-out is posted on every call at scale 1
     * or below, even when the view is already zoomed out.
     */
    private void handleInvokeZoomStateEvent(float scale) {
        if (scale > 1f) {
            if (!mIsZoomedIn) {
                EventBusProvider.getInstance().post(new PDFViewZoomedInEvent());
                mIsZoomedIn = true;
            }
        }
        else {
            EventBusProvider.getInstance().post(new PDFViewZoomedOutEvent());
            mIsZoomedIn = false;
        }
    }

    @Override
    public void onScroll() {
        EventBusProvider.getInstance().post(new TransformPageEvent(mScale, getX(), getY()));
    }

    @Override
    public void onScrollSettled() {
        EventBusProvider.getInstance().post(new TransformPageEvent(mScale, getX(), getY()));
    }

    @Override
    public Hit passClickEvent(float x, float y) {
        // Returns null so the page handles no hit itself; subscribers to the event decide what the
        // tap means.
        EventBusProvider.getInstance().post(new ReaderPageClickedEvent(getTransformedX(x), getTransformedY(y)));

        return null;
    }

    /**
     * Maps a view x to page x at scale 1. A positive page x is clamped to 0, so only a leftward
     * shift is taken off; at scale 2 with the page at x -300, a tap at 100 gives 100/2 + 300/2 =
     * 200. Before setScale runs, mScale is 0 and the division gives a meaningless result.
     */
    private int getTransformedX(float x) {
        float pageX = getX();

        if (pageX > 0) {
            pageX = 0;
        }

        return (int) ((x / mScale) - (pageX / mScale));
    }

    /**
     * Applies the same mapping and clamping on the vertical axis.
     */
    private int getTransformedY(float y) {
        float pageY = getY();

        if (pageY > 0) {
            pageY = 0;
        }

        return (int) ((y / mScale) - (pageY / mScale));
    }


    //************************************* Stub Methods **********************************************

    @Override
    public boolean copySelection() { return false; }

    @Override
    public boolean markupSelection(Annotation.Type type) { return false; }

    @Override
    public void deleteSelectedAnnotation() { /* doing nothing */ }

    @Override
    public boolean saveDraw() { return false; }

    @Override
    public void setChangeReporter(Runnable reporter) { /* doing nothing */ }

    @Override
    public void deselectAnnotation() { /* doing nothing */ }

    @Override
    public void passDoubleClickEvent(float x, float y) { /* doing nothing */ }

    @Override
    public LinkInfo hitLink(float x, float y) { return null; }

    @Override
    protected void addMarkup(PointF[] quadPoints, Annotation.Type type) { /* doing nothing */ }

    @Override
    protected float getScale() { return mScale; }

    /**
     * Returns empty arrays rather than null.
     */
    @Override
    protected TextWord[][] getText() { return new TextWord[0][]; }

    @Override
    protected LinkInfo[] getLinkInfo() { return new LinkInfo[0]; }
}
