/*
 * Network image view that scales its drawable to cover the whole view, like a centre crop, but
 * pins the image's top edge to the view's top and centres it horizontally. The matrix is rebuilt
 * when the frame changes or a new drawable is set, but only after the first frame has been
 * assigned.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class TopAlignedNetworkImageView extends NetworkImageView {

    private boolean mHasFrame = false;
    private Matrix mMatrix = new Matrix();

    public TopAlignedNetworkImageView(Context context) {
        this(context, null, 0);
    }

    public TopAlignedNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopAlignedNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // super returns true only when the position or size actually changed.
        boolean changed = super.setFrame(l, t, r, b);
        if (changed) {
            mHasFrame = true;
            setupScaleMatrix(r - l, b - t);
        }
        return changed;
    }

    private void setupScaleMatrix(int width, int height) {
        // Before the first frame, getWidth and getHeight are still 0, so no matrix is built.
        if (!mHasFrame) {
            // We need to defer the necessary actions until we've got size data.
            return;
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        Matrix matrix = mMatrix;
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        float scaledWidth = (float) width;
        float scaledHeight = (float) height;
        float widthScale = scaledHeight / intrinsicHeight;
        float heightScale = scaledWidth / intrinsicWidth;
        // The larger ratio makes the image cover both sides; for a 400x300 view and a 200x200
        // image the ratios are 1.5 and 2, so the scale is 2.
        float scale = Math.max(widthScale, heightScale);
        // Shifting by half the intrinsic width, scaling about the origin, then shifting by half
        // the view width centres the image horizontally; with no vertical shift the top stays at y
        // = 0, so in the example only the top 300 of 400 rows show.
        matrix.setTranslate( -intrinsicWidth / 2f, 0);
        matrix.postScale(scale, scale, 0, 0);
        matrix.postTranslate( width / 2f, 0);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Rebuilds the matrix for the new drawable using the current view size.
        setupScaleMatrix(getWidth(), getHeight());
    }

    @Override
    public void setImageResource(int res) {
        super.setImageResource(res);
        setupScaleMatrix(getWidth(), getHeight());
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        setupScaleMatrix(getWidth(), getHeight());
    }
}
