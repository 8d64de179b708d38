/*
 * Stand-in for com.android.volley.toolbox.NetworkImageView of com.mcxiaoke.volley:library:1.0.19.
 * The app was written against a Volley whose NetworkImageView reports each loaded bitmap to an
 * OnImageLoadedListener and has three public flags (mIsImageLoaded, mShouldReloadOnLayout,
 * mIgnoreIsImmediate); the served 1.0.19 has none of these. This class behaves like the served one
 * (same loading, default and error images, cancelling on detach) and adds only those members. It is
 * compiled ahead of the served jar, so it takes the jar class's place.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

/**
 * Image view that loads its image from a URL through a Volley ImageLoader.
 */
public class NetworkImageView extends ImageView {

    /**
     * Told each time a bitmap loaded for the current URL has been set on the view.
     */
    public interface OnImageLoadedListener {
        void onImageLoaded(Bitmap bitmap);
    }

    /**
     * True while a bitmap loaded for the current URL is shown.
     */
    public boolean mIsImageLoaded;
    /**
     * When false, a layout pass only starts a load that has not started yet and leaves a requested
     * or shown image alone (e.g. an image whose matrix was set after loading).
     */
    public boolean mShouldReloadOnLayout = true;
    /**
     * When true, an answer from the cache during a layout pass is applied at once instead of being
     * posted to after the layout.
     */
    public boolean mIgnoreIsImmediate;

    private String mUrl;
    private int mDefaultImageId;
    private int mErrorImageId;
    private ImageLoader mImageLoader;
    private ImageContainer mImageContainer;
    private OnImageLoadedListener mOnImageLoadedListener;

    public NetworkImageView(Context context) {
        this(context, null);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the URL to load; the load starts once the view has a size (or wraps its content).
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        if (!TextUtils.equals(url, mUrl)) {
            mIsImageLoaded = false;
        }
        mUrl = url;
        mImageLoader = imageLoader;
        loadImageIfNecessary(false);
    }

    public String getImageURL() {
        return mUrl;
    }

    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    public void setOnImageLoadedListener(OnImageLoadedListener onImageLoadedListener) {
        mOnImageLoadedListener = onImageLoadedListener;
    }

    void loadImageIfNecessary(final boolean isInLayoutPass) {
        int width = getWidth();
        int height = getHeight();
        ScaleType scaleType = getScaleType();

        boolean wrapWidth = false, wrapHeight = false;
        if (getLayoutParams() != null) {
            wrapWidth = getLayoutParams().width == LayoutParams.WRAP_CONTENT;
            wrapHeight = getLayoutParams().height == LayoutParams.WRAP_CONTENT;
        }

        // Without a size and without wrapping its content, the view cannot size the request yet.
        boolean isFullyWrapContent = wrapWidth && wrapHeight;
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            return;
        }

        if (TextUtils.isEmpty(mUrl)) {
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            setDefaultImageOrNull();
            return;
        }

        // A request for the same URL is already running or done; another URL's request is dropped.
        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
                return;
            } else {
                mImageContainer.cancelRequest();
                setDefaultImageOrNull();
            }
        }

        int maxWidth = wrapWidth ? 0 : width;
        int maxHeight = wrapHeight ? 0 : height;

        mImageContainer = mImageLoader.get(mUrl, new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mErrorImageId != 0) {
                    setImageResource(mErrorImageId);
                }
            }

            @Override
            public void onResponse(final ImageContainer response, boolean isImmediate) {
                // A cached answer during layout must not call requestLayout, so it is posted.
                if (isImmediate && isInLayoutPass && !mIgnoreIsImmediate) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }

                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                    mIsImageLoaded = true;
                    if (mOnImageLoadedListener != null) {
                        mOnImageLoadedListener.onImageLoaded(response.getBitmap());
                    }
                } else if (mDefaultImageId != 0) {
                    setImageResource(mDefaultImageId);
                }
            }
        }, maxWidth, maxHeight, scaleType);
    }

    private void setDefaultImageOrNull() {
        mIsImageLoaded = false;
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mShouldReloadOnLayout || mImageContainer == null) {
            loadImageIfNecessary(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            setImageBitmap(null);
            mIsImageLoaded = false;
            mImageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }
}
