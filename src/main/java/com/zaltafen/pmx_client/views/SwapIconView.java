/*
 * Shows one of two icon resources, read from the iconA and iconB XML attributes, and switches
 * between them with a two-phase ViewPropertyAnimator animation whose style comes from the
 * swapAnimation attribute. Each animated swap first shrinks the view (the rotation style also
 * turns it), replaces the icon in that phase's end callback, and then grows it back.
 * mCurrentIconId changes only in that callback, so swapToA and swapToB skip a swap only once the
 * target icon's shrink phase has ended. The constructor reads the attributes before it shows icon
 * A.
 */
package com.zaltafen.pmx_client.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.zaltafen.pmx_client.R;

public class SwapIconView extends IconView {
    /**
     * Values of the swapAnimation attribute; 0, the scale style, is also what handleAttributeSet
     * gets when the attribute is absent.
     */
    private static final int SWAP_ANIMATION_SCALE = 0;
    private static final int SWAP_ANIMATION_ROTATION = 1;
    private static final int SWAP_ANIMATION_OVERSHOOT = 2;
    /**
     * Holds a LinearInterpolator from initInterpolator; the scale and rotation swaps set it on the
     * shrink phase, and the animator keeps it for the grow phase.
     */
    private Interpolator mFastOutSlowInInterpolator;
    private Interpolator mOvershootInInterpolator;
    private int mIconAResId;
    private int mIconBResId;
    /**
     * Icon set by the last finished shrink phase; it stays 0 until the first animated swap reaches
     * that point.
     */
    private int mCurrentIconId;
    private int mSwapAnimationId;

    public SwapIconView (Context context, AttributeSet attrs) {
        super(context, attrs);
        initInterpolator(context);
        // Attributes must be read before setIcon, or mIconAResId would still be 0 when icon A is
        // shown.
        handleAttributeSet(context, attrs);
        setIcon(mIconAResId);
    }

    private void initInterpolator(Context context) {
        mFastOutSlowInInterpolator = new LinearInterpolator();
        mOvershootInInterpolator = new OvershootInterpolator();
    }

    private void handleAttributeSet(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SwapIconView,
                0, 0);

        try {
            // Either icon becomes 0 when its attribute is missing.
            mIconAResId = ta.getResourceId(R.styleable.SwapIconView_iconA, 0);
            mIconBResId = ta.getResourceId(R.styleable.SwapIconView_iconB, 0);
            mSwapAnimationId = ta.getInt(R.styleable.SwapIconView_swapAnimation, 0);
        } finally {
            // The TypedArray is recycled even when a read throws.
            ta.recycle();
        }
    }

    public void swapToA() {
        if (mCurrentIconId != mIconAResId) {
            swap(mIconAResId);
        }
    }

    public void swap(final int iconResId) {
        // Any value other than the three constants makes swap do nothing.
        switch (mSwapAnimationId) {
            case SWAP_ANIMATION_SCALE:
                swapWithScale(iconResId);
                break;
            case SWAP_ANIMATION_ROTATION:
                swapWithRotation(iconResId);
                break;
            case SWAP_ANIMATION_OVERSHOOT:
                swapWithOvershoot(iconResId);
                break;
        }
    }

    private void swapWithOvershoot(final int iconResId) {
        // Shrinks to 60% over 150 ms, then grows back over 150 ms with OvershootInterpolator, so
        // the icon briefly exceeds full size before it settles.
        animate()
                .scaleX(0.6f)
                .scaleY(0.6f)
                .setDuration(150)
                .setStartDelay(0)
                .setInterpolator(null)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The icon is replaced while the view is at its smallest, which hides the
                        // switch.
                        mCurrentIconId = iconResId;
                        setIcon(iconResId);

                        // The same ViewPropertyAnimator keeps its listener, so setListener(null)
                        // stops this callback from firing again when the grow phase ends.
                        animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(150)
                                .setStartDelay(0)
                                .setInterpolator(mOvershootInInterpolator)
                                .setListener(null);
                    }
                });
    }

    private void swapWithScale(final int iconResId) {
        // Clears any rotation so the view starts upright.
        setRotation(0);
        animate()
                .scaleX(0.1f)
                .scaleY(0.1f)
                .setDuration(100)
                .setStartDelay(0L)
                .setInterpolator(mFastOutSlowInInterpolator)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mCurrentIconId = iconResId;
                        setIcon(iconResId);

                        // No interpolator is set here, so the grow phase reuses the linear one
                        // from the shrink phase; each phase lasts 100 ms.
                        animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setStartDelay(0L)
                                .setDuration(100)
                                .setListener(null);
                    }
                });
    }

    private void swapWithRotation(final int iconResId) {
        // Starting from 0 makes the shrink phase a half turn to 180 degrees at 40% scale; the grow
        // phase turns back to 0, 200 ms in all.
        setRotation(0);
        animate()
                .scaleX(0.4f)
                .scaleY(0.4f)
                .rotation(180f)
                .setDuration(100)
                .setStartDelay(0L)
                .setInterpolator(mFastOutSlowInInterpolator)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mCurrentIconId = iconResId;
                        setIcon(iconResId);

                        animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .rotation(0f)
                                .setStartDelay(0L)
                                .setDuration(100)
                                .setListener(null);
                    }
                });
    }

    public void swapToB() {
        if (mCurrentIconId != mIconBResId) {
            swap(mIconBResId);
        }
    }

    /**
     * Shows icon A at once; mCurrentIconId is not changed.
     */
    public void swapToAWithouAnimation() {
        setIcon(mIconAResId);
    }

    public void swapToBWithouAnimation() {
        setIcon(mIconBResId);
    }
}
