/*
 * An icon view showing a filled bookmark glyph that slides in and out vertically as the zoom mode
 * changes, but only while the branding flag bookmarks_enabled is true. setPosition works out where
 * the page, scaled to fit the screen, ends. It stores coordinates that put the icon at the page's
 * top right, offset upward by a padding. animateInIfAllowed refuses to show the icon until both
 * coordinates are non-zero. Sliding out moves the icon above its position, and a delayed task sets
 * it GONE once the animation duration has passed.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.UiUtils;

/**
 * Bookmark indicator displayed during zoomed out mode.
 */

public class PmxBookmarkIndicator extends IconView {

    /**
     * Duration in milliseconds, used for both slide directions and for the delayed hide.
     */
    public static final int ANIMATION_DURATION = 150;

    private int mX;
    private int mY;

    private Interpolator mInterpolator;

    public PmxBookmarkIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts hidden; only animateIn makes it visible.
        setVisibility(INVISIBLE);
        initInterpolator(context);
        setIcon(R.string.icon_bookmark_filled);
        setTextColor(getResources().getColor(R.color.active));
    }

    private void initInterpolator(Context context) {
        mInterpolator = AnimationUtils.loadInterpolator(context,
                android.R.interpolator.accelerate_decelerate);
    }

    public void handleAnimationIfAllowed(OnInteractionChangedListener.ZoomMode mode) {
        if (Branding.getBoolean("bookmarks_enabled")) {
            handleAnimation(mode);
        }
    }

    private void handleAnimation(OnInteractionChangedListener.ZoomMode mode) {
        if (mode == OnInteractionChangedListener.ZoomMode.ZOOMED_OUT) {
            animateIn();
        } else {
            animateOut();
        }
    }

    private void animateIn() {
        setVisibility(VISIBLE);
        // A translation of 0 returns the icon to the spot placed by setPosition.
        animate().translationY(0).setDuration(ANIMATION_DURATION).setInterpolator(mInterpolator);
    }

    public void animateOut() {
        // An offset of the icon's height plus mY carries it from mY to minus its height, so it
        // ends above the top edge.
        animate().translationY(-(getHeight() + mY)).setDuration(ANIMATION_DURATION)
                .setInterpolator(mInterpolator);
        hideWithDelay(ANIMATION_DURATION);
    }

    private void hideWithDelay(int delay) {
        // new Handler() binds to the calling thread's looper, so animateOut must run on a looper
        // thread, normally the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        }, delay);
    }

    public void setPosition(int width, int height) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        int padding = (int) getResources().getDimension(R.dimen.bookmark_indicator_top_padding);
        float scaleX = (float) screenWidth / width;
        float scaleY = (float) screenHeight / height;
        // The smaller ratio fits the whole page on screen; for example, a 1000x2000 page on a
        // 1080x1920 screen gives scaleX 1.08 and scaleY 0.96, so the scale is 0.96.
        float scale = scaleX > scaleY ? scaleY : scaleX;
        float heightForScale = height * scale;
        // In that example the scaled height is 1920, so topMargin is 0 and mY becomes minus the
        // padding.
        float topMargin = (screenHeight - heightForScale) / 2;
        mY = (int) (topMargin - padding);
        float widthForScale = width * scale;
        float leftMargin = (screenWidth - widthForScale) / 2;
        // In that example the scaled width is 960, so leftMargin is 60 and mX is 1020 minus the
        // icon width, which aligns the icon's right edge with the page's right edge.
        mX = (int) (screenWidth - leftMargin - getWidth());
        UiUtils.setPosition(this, mX, mY);
    }

    public void animateInIfAllowed() {
        if (Branding.getBoolean("bookmarks_enabled") && isPositionSet()) {
            animateIn();
        }
    }

    public boolean isPositionSet() {
        // A 0 on either axis counts as not positioned, including a computed coordinate that
        // happens to be 0.
        return mX != 0 && mY != 0;
    }
}
