/*
 * Shows a two-page spread as one zoomable image. It builds its presenter from the two pages in its
 * arguments bundle, or an error presenter when either is missing. A double tap toggles between
 * scale 1 and the scale at which the tapped half of the spread fills the screen width. The display
 * metrics read in initViews drive both the zoom scale and the side chosen. Once a bitmap has
 * loaded, it asks the presenter for the hotzone container unless one is already added.
 */
package com.zaltafen.pmx_client.mvpviews.jgpdoublepage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.mvpviews.basejpgpage.JPGBasePageFragment;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePagePresenter;
import com.zaltafen.pmx_client.mvpviews.basepage.ErrorPagePresenter;

public class JPGDoublePageFragment extends JPGBasePageFragment implements JPGDoublePageView {

    /**
     * Zoom transition duration handed to the image view before every double-tap zoom, so each
     * toggle animates at the same speed.
     */
    private static final int FALLBACK_IMAGE_ZOOM_DURATION = 300;

    /**
     * Argument keys shared by instantiateWithArgs, which writes the pages, and createPresenter,
     * which reads them back.
     */
    private static final String BUNDLE_KEY_LEFT_PAGE = "bundle_key_left_page";
    private static final String BUNDLE_KEY_RIGHT_PAGE = "bundle_key_right_page";

    /**
     * Set in initViews; both double-tap helpers read it, so initViews must run before any double
     * tap is handled.
     */
    private DisplayMetrics mDisplayMetrics;


    /**
     * Both pages go into the arguments bundle as Parcelables rather than fields, so the framework
     * can restore them when it recreates the fragment through its no-argument constructor.
     */
    public static JPGDoublePageFragment instantiateWithArgs(Context context, Page leftPage, Page rightPage) {
        JPGDoublePageFragment fragment = (JPGDoublePageFragment) JPGDoublePageFragment.instantiate(
                context, JPGDoublePageFragment.class.getName());

        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_KEY_LEFT_PAGE, leftPage);
        args.putParcelable(BUNDLE_KEY_RIGHT_PAGE, rightPage);
        fragment.setArguments(args);

        return fragment;
    }


    // ===============================================================
    //  BasePageFragment overriden methods
    // ===============================================================


    @Override
    public BasePagePresenter createPresenter() {
        BasePagePresenter pagePresenter;

        // A missing bundle and a missing page both fall back to ErrorPagePresenter; a spread is
        // only built when both pages are present.
        Bundle bundle = getArguments();
        if (bundle != null) {
            Page leftPage = bundle.getParcelable(BUNDLE_KEY_LEFT_PAGE);
            Page rightPage = bundle.getParcelable(BUNDLE_KEY_RIGHT_PAGE);

            if (leftPage != null && rightPage != null) {
                pagePresenter = new JPGDoublePagePresenter(leftPage, rightPage);
            } else {
                pagePresenter = new ErrorPagePresenter();
            }
        } else {
            pagePresenter = new ErrorPagePresenter();
        }

        return pagePresenter;
    }


    @Override
    protected void initViews() {
        super.initViews();

        mDisplayMetrics = getResources().getDisplayMetrics();
    }


    // ===============================================================
    //  JPGBasePageFragment overriden methods
    // ===============================================================


    @Override
    protected void handleDoubleTap(MotionEvent motionEvent) {
        handleZoomToPageHalf(motionEvent);
    }


    private void handleZoomToPageHalf(MotionEvent motionEvent) {
        // Any scale above 1 counts as zoomed, so the tap zooms back out to 1; otherwise it zooms
        // in to the half-filling scale.
        boolean isZoomed = mPageImageView.getScale() > 1;
        float zoomScale = calcDoubleTapZoomScale();
        mPageImageView.setZoomTransitionDuration(FALLBACK_IMAGE_ZOOM_DURATION);
        // The pivot is the screen edge on the tapped side at the tap's height, so that edge stays
        // fixed and the tapped half grows across the screen.
        mPageImageView.setScale(isZoomed ? 1 : zoomScale,
                getDoubleTapCenterX(motionEvent), motionEvent.getY(), true);
        mPageImageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // PhotoView 1.2.4 has no horizontal drag switch: horizontal drag stays enabled.
            }

        }, 400);
    }


    /**
     * With no drawable yet loaded, the target is 1, so a double tap before the image arrives
     * leaves the scale unchanged.
     */
    private float calcDoubleTapZoomScale() {
        float scale;
        Drawable pageDrawable = mPageImageView.getDrawable();
        if (pageDrawable != null) {
            scale = calcDoubleTapZoomScale(pageDrawable);
        } else {
            scale = 1;
        }
        return scale;
    }


    // Scale at which one half of the double page fills the screen width
    private float calcDoubleTapZoomScale(Drawable drawable) {
        Rect bounds = drawable.getBounds();
        float imageHeightUnscaledLight = bounds.height();
        float imageWidthUnscaledLight = bounds.width();
        // Width one half takes when the image is scaled to the screen height; e.g. a 1600x1000
        // screen and 2000x1000 bounds give 1000/1000*2000/2 = 1000, so the returned scale is
        // 1600/1000 = 1.6.
        float screenRatioRightUnscaledLight =
                (float) (mDisplayMetrics.heightPixels) / imageHeightUnscaledLight * imageWidthUnscaledLight / 2;
        return mDisplayMetrics.widthPixels / screenRatioRightUnscaledLight;
    }


    private int getDoubleTapCenterX(MotionEvent motionEvent) {
        // Integer halving, so with a width of 1080 a tap at x below 540 pivots at 0 and a tap at
        // 540 or more pivots at 1080.
        return motionEvent.getX() < mDisplayMetrics.widthPixels / 2 ? 0 : mDisplayMetrics.widthPixels;
    }


    // ===============================================================
    //  JPGDoublePageView interface  overriden methods
    // ===============================================================


    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        super.onBitmapLoaded(bitmap);
        // Hotzones are added only after the bitmap exists, so they line up with the drawn image;
        // a spread whose bitmap loads again keeps its one container.
        if (!isHotzonesContainerAdded())
            presenter.addHotzonesContainer(this);
    }
}
