/*
 * An IconView that starts a rotation animation loaded from resources as soon as it is constructed,
 * and keeps that Animation so show can start it again.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zaltafen.pmx_client.R;

/**
 * An IconView that rotates continuously
 */
public class RotatingIconView extends IconView {


    private Animation mAnimation;

    public RotatingIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startAnimation();
    }

    private void startAnimation() {
        mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_animation);
        startAnimation(mAnimation);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void dismiss() {
        // Clearing the animation stops the rotation before GONE removes the view from layout.
        clearAnimation();
        setVisibility(GONE);
    }

    public void show() {
        // Restarts the stored animation, because dismiss removed it from the view.
        startAnimation(mAnimation);
        setVisibility(VISIBLE);
    }
}
