/*
 * Builds animators that grow or shrink one list item's height between zero and its current
 * measured height. Each frame writes the animated value into the layout params captured at
 * construction and reapplies them. The listeners also set the exact start and end heights.
 */
package com.zaltafen.pmx_client.utils;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

public class ListItemValueAnimatorFactory {

    private View mListItemView;
    private ViewGroup.LayoutParams mLayoutParams;

    public ListItemValueAnimatorFactory(View listItemView) {
        this.mListItemView = listItemView;
        // Captures the LayoutParams object once and mutates that same object on every frame, so
        // the view must already have layout params when the factory is built.
        mLayoutParams = mListItemView.getLayoutParams();
    }

    public ValueAnimator createAdditionAnimator() {
        int startingHeight = 0;
        // The height is read when the animator is created, so the view must already be laid out; a
        // 120-pixel item animates from 0 to 120.
        int endingHeight = mListItemView.getHeight();
        return createValueAnimator(startingHeight, endingHeight);
    }

    public ValueAnimator createDismissAnimator() {
        int startingHeight = mListItemView.getHeight();
        int endingHeight = 0;
        return createValueAnimator(startingHeight, endingHeight);
    }

    private ValueAnimator createValueAnimator(int startingHeight, int endingHeight) {
        ValueAnimator animator = ValueAnimator.ofInt(startingHeight, endingHeight);
        animator.addUpdateListener(createUpdateListener());
        animator.addListener(createAnimatorListener(startingHeight, endingHeight));
        return animator;
    }

    private ValueAnimator.AnimatorUpdateListener createUpdateListener() {
        return new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mLayoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                mListItemView.setLayoutParams(mLayoutParams);
                // Visibility is only set to VISIBLE, once the height is above zero; a dismissed
                // item stays visible at height 0.
                if (mLayoutParams.height > 0) {
                    mListItemView.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    private Animator.AnimatorListener createAnimatorListener(final int startingHeight,
                                                             final int endingHeight) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                applyViewHeight(startingHeight);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Applying endingHeight on end makes the final height exact; cancel applies
                // nothing, so the item keeps its last animated height.
                applyViewHeight(endingHeight);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };
    }

    private void applyViewHeight(int height) {
        mLayoutParams.height = height;
        mListItemView.setLayoutParams(mLayoutParams);
    }
}
