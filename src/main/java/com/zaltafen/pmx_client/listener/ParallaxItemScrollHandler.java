/*
 * Moves the image inside each visible list row up or down according to how far the row sits from
 * the list's center, which gives a parallax effect while scrolling. A scroll in either direction
 * runs a pass over the visible child views, whose tags must be ViewHolder objects exposing their
 * ImageView. The shift is written into the translate-y entry of each image's matrix, on top of a
 * base translation recorded once.
 */
package com.zaltafen.pmx_client.listener;

import android.graphics.Matrix;
import android.widget.ImageView;

import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.views.ObservableListView;

public class ParallaxItemScrollHandler<ViewHolder extends ParallaxItemScrollHandler.ParallaxScrollViewHolder>
        implements OnDetectScrollListener {

    /**
     * Divisor for the distance from the center; larger values give a smaller shift.
     */
    public static final int PARALLAX_SCROLL_FACTOR = 15;

    private ObservableListView mListView;

    private ImageView mImageView;

    public ParallaxItemScrollHandler(ObservableListView listView) {
        mListView = listView;
    }

    @Override
    public void onUpScrolling(int dy) {
        handleTranslateImagePositions();
    }

    private int mChildCount;

    private void handleTranslateImagePositions() {
        mChildCount = mListView.getChildCount();

        for (int i = 0; i < mChildCount; i++) {
            // Each visible row's tag must be a ViewHolder, or the cast throws ClassCastException.
            mImageView = ((ViewHolder) mListView.getChildAt(i).getTag()).getImageView();
            handleTranslateImagePosition(mImageView);
        }
    }

    private int mImageViewHeight;
    private int mListViewCenterY;
    private int mImageCenterY;

    private int mOffset;

    private Matrix mImageMatrix;

    private float[] mMatrixValues;
    private float mInitialOffset;
    private boolean mHasInitialOffset;

    /**
     * Image height and list center are cached from the first nonzero value and reused for every
     * row. Example: list height 1000 gives center 500; an image 200 high whose screen y is 100 has
     * center 200, so the offset is (500 - 200) / 15 = 20. The base translation is taken from the
     * first image handled and added to every row's offset.
     */
    public void handleTranslateImagePosition(ImageView imageView) {
        // Calculate the value to translate imageView vertically
        mImageViewHeight = mImageViewHeight == 0 ? imageView.getHeight() : mImageViewHeight;
        mListViewCenterY = mListViewCenterY == 0 ? mListView.getHeight() / 2 : mListViewCenterY;
        mImageCenterY = UiUtils.getLocationOnScreen(imageView)[1] + mImageViewHeight / 2;
        mOffset = (mListViewCenterY - mImageCenterY) / PARALLAX_SCROLL_FACTOR;

        mImageMatrix = imageView.getImageMatrix();
        mMatrixValues = new float[9];
        mImageMatrix.getValues(mMatrixValues);

        if (!mHasInitialOffset) {
            mInitialOffset = mMatrixValues[Matrix.MTRANS_Y];
            mHasInitialOffset = true;
        }

        // Set y offset to fix parallax effect while scrolling
        mMatrixValues[Matrix.MTRANS_Y] = mInitialOffset + mOffset;
        mImageMatrix.setValues(mMatrixValues);

        // Set translated imageMatrix to imageView
        imageView.setImageMatrix(mImageMatrix);
        imageView.invalidate();
    }

    @Override
    public void onDownScrolling(int dy) {
        handleTranslateImagePositions();
    }

    public interface ParallaxScrollViewHolder {

        ImageView getImageView();
    }
}
