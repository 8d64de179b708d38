/*
 * Shows a page as a zoomable PhotoView on top of the base page layout; initViews adds the hidden
 * image view and hooks tap, scale and matrix listeners. Single taps are mapped back to unscaled
 * page coordinates and posted as click events. Double taps toggle between 1x and 2x, and each
 * matrix change on the visible page posts the current scale and offset. The image loads through
 * BitmapLoader with this fragment as listener: on success it fades in and the placeholder views
 * hide; on a security failure the presenter re-encrypts the edition and reloads.
 */
package com.zaltafen.pmx_client.mvpviews.basejpgpage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaltafen.pmx_client.listener.BitmapTaskListener;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePageFragment;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderPageClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.TransformPageEvent;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public abstract class JPGBasePageFragment extends BasePageFragment implements JPGBasePageView, BitmapTaskListener {
    /**
     * Created in initViews, so it is null until onCreateView has run; zoomOutReaderView checks for
     * that.
     */
    protected PhotoView mPageImageView;

    @Override
    protected void initViews() {
        super.initViews();
        addPageImageViewToLayout();
        setOnDoubleTapListener();
        setOnScaleChangeListener();
        setOnMatrixChangeListener();
    }

    private void addPageImageViewToLayout() {
        mPageImageView = new PhotoView(mContext);
        mPageImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mPageImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Alpha 0 doubles as the not-loaded flag: loadPageImageAsyncIfNeeded loads only while
        // alpha is still 0, and the fade-in raises it toward 1.
        mPageImageView.setAlpha(0f);
        mPageImageView.setVisibility(View.GONE);
        mLayout.addView(mPageImageView);
    }

    private void setOnDoubleTapListener() {
        mPageImageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent ev) {
                handleSingleTap(ev);
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent ev) {
                handleDoubleTap(ev);
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent ev) {
                return false;
            }
        });
    }

    private void handleSingleTap(MotionEvent ev) {
        float scaleFactor = mPageImageView.getScale();
        // Android matrix values keep the x translation at index 2 and the y translation at index
        // 5. With the current scale, these turn the tap from view coordinates into unscaled image
        // coordinates.
        float[] floatMatrixValues = new float[9];
        mPageImageView.getImageMatrix().getValues(floatMatrixValues);

        EventBusProvider.getInstance().post(new ReaderPageClickedEvent(
                getTransformedX(ev.getX(), floatMatrixValues[2], scaleFactor),
                getTransformedY(ev.getY(), floatMatrixValues[5], scaleFactor))
        );
    }

    /**
     * Divides the tap and the translation by the scale; a positive translation, where the image's
     * edge sits inside the view, counts as 0. Example: x 300, translationX -200, scale 2 gives 150
     * + 100 = 250; with translationX 40 it gives 150.
     */
    private int getTransformedX(float x, float translationX, float scaleFactor) {
        float transformedX = x / scaleFactor - (translationX > 0 ? 0 : translationX) / scaleFactor;
        return (int) transformedX;
    }

    /**
     * Same mapping on the vertical axis, using the y translation.
     */
    private int getTransformedY(float y, float translationY, float scaleFactor) {
        float transformedY = y / scaleFactor - (translationY > 0 ? 0 : translationY) / scaleFactor;
        return (int) transformedY;
    }

    protected void handleDoubleTap(MotionEvent ev) {
        float scale = mPageImageView.getScale();
        float x = ev.getX();
        float y = ev.getY();

        // Any zoom above 1 animates back to 1x around the tap point, and anything else zooms to
        // 2x. Scale 1.5 goes to 1, and scale 1 goes to 2.
        if (scale > 1f) {
            mPageImageView.setScale(1f, x, y, true);
        } else {
            mPageImageView.setScale(2f, x, y, true);
        }
    }

    private void setOnScaleChangeListener() {
        mPageImageView.setOnScaleChangeListener(new PhotoViewAttacher.OnScaleChangeListener() {
            @Override
            public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                // Horizontal drag is enabled again on every scale change.
                // PhotoView 1.2.4 has no horizontal drag switch: horizontal drag is always enabled.
            }
        });
    }

    private void setOnMatrixChangeListener() {
        mPageImageView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rect) {
                invokeTransformPageIfNeeded(rect);
            }
        });
    }

    private void invokeTransformPageIfNeeded(RectF rect) {
        // Matrix changes on a page the user does not see post nothing.
        if (isVisibleToUser()) {
            float scaleFactor = mPageImageView.getScale();
            EventBusProvider.getInstance().post(new TransformPageEvent(scaleFactor, rect.left, rect.top));
        }
    }

    @Override
    public void loadPageImageAsyncIfNeeded(String... pageImagePath) {
        // Once the fade-in starts, alpha is above 0 and repeat calls are ignored. A failed load
        // leaves alpha at 0, so a later call tries again.
        if (mPageImageView.getAlpha() == 0f) {
            loadPageImageAsync(pageImagePath);
        }
    }

    private void loadPageImageAsync(String[] pageImagePaths) {
        // getActivity is null when the fragment is detached; nothing loads then and alpha stays 0.
        FragmentActivity activity = getActivity();

        if (activity != null) {
            loadPageImageAsync(activity, pageImagePaths);
        }
    }

    private void loadPageImageAsync(final Activity activity, final String[] pageImagePaths) {
        // runOnUiThread runs the call at once on the UI thread and posts it otherwise, so callers
        // on any thread can start the load.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This fragment is passed as the BitmapTaskListener whose onBitmapLoaded and
                // onBitmapLoadingFailed handle the outcome.
                BitmapLoader.loadDecryptedPageBitmap(mPageImageView, null, JPGBasePageFragment.this, pageImagePaths);
            }
        });
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // The bitmap is not used here; the loader was handed the image view directly.
        animatePageImageViewIn();
    }

    private void animatePageImageViewIn() {
        // The view must leave GONE before fading. The 200 ms fade ends by hiding the placeholder
        // and progress views, so they stay underneath until the page is opaque.
        mPageImageView.setVisibility(View.VISIBLE);
        mPageImageView.animate()
                .alpha(1f)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hidePlaceholderViews();
                    }
                });
    }

    @Override
    public void onBitmapLoadingFailed(Exception e) {
        // Only a GeneralSecurityException leads the presenter to re-encrypt and reload; other
        // failures leave the placeholder showing.
        presenter.tryReEncryptEditionIfNeededAsync(e);
    }

    @Override
    public void zoomOutReaderView() {
        // Null before initViews; false jumps to 1x without animating.
        if (mPageImageView != null) {
            mPageImageView.setScale(1f, false);
        }
    }
}
