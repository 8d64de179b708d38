/*
 * Stand-in for com.android.volley.toolbox.NetworkImageView. The app was written against a Volley
 * whose NetworkImageView tells a listener of each loaded bitmap and has three public flags; the
 * served com.mcxiaoke.volley:library:1.0.19 has none of these. This small view, compiled ahead of
 * the served jar so it takes its place, loads its URL through the served ImageLoader once it has a
 * size and holds only what the app uses.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

/**
 * Image view showing the image at a URL.
 */
public class NetworkImageView extends ImageView {

    /**
     * Told of each bitmap shown for the current URL.
     */
    public interface OnImageLoadedListener {
        void onImageLoaded(Bitmap bitmap);
    }

    /**
     * True while the bitmap of the current URL is shown.
     */
    public boolean mIsImageLoaded;
    /**
     * When false, a layout pass starts a load only if none has started.
     */
    public boolean mShouldReloadOnLayout = true;
    /**
     * Set by the app; unused here, where a bitmap is shown as soon as the loader has it.
     */
    public boolean mIgnoreIsImmediate;

    private String mUrl;
    private ImageLoader mImageLoader;
    private int mDefaultImageId;
    private ImageContainer mLoad;
    private OnImageLoadedListener mOnImageLoadedListener;

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {
        mIsImageLoaded &= TextUtils.equals(url, mUrl);
        mUrl = url;
        mImageLoader = imageLoader;
        load();
    }

    /**
     * The image shown while the URL's image is loading or when there is no URL.
     */
    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    public void setOnImageLoadedListener(OnImageLoadedListener onImageLoadedListener) {
        mOnImageLoadedListener = onImageLoadedListener;
    }

    /**
     * Asks the loader for the current URL at the view's size, unless the view has no size yet or
     * that URL is already asked for; until the bitmap comes the default image is shown.
     */
    private void load() {
        // Returns on a zero size even for a wrap_content view, where Volley's view still loads the
        // image at full size.
        if (getWidth() == 0 && getHeight() == 0 || mLoad != null && TextUtils.equals(mLoad.getRequestUrl(), mUrl)) {
            return;
        }
        if (mLoad != null) {
            mLoad.cancelRequest();
            mLoad = null;
        }
        mIsImageLoaded = false;
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
        }
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        mLoad = mImageLoader.get(mUrl, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                    mIsImageLoaded = true;
                    if (mOnImageLoadedListener != null) {
                        mOnImageLoadedListener.onImageLoaded(bitmap);
                    }
                }
            }

            // The error is ignored and the default image stays; Volley's view shows its error
            // image here when one is set, and this stub has no setter for one.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, getWidth(), getHeight(), getScaleType());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mShouldReloadOnLayout || mLoad == null) {
            load();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mLoad != null) {
            mLoad.cancelRequest();
            mLoad = null;
            // the bitmap is the loader cache's, shared with other views; the view lets go of it
            setImageBitmap(null);
            mIsImageLoaded = false;
        }
        super.onDetachedFromWindow();
    }
}
