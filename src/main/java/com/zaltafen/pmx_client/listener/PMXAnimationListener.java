package com.zaltafen.pmx_client.listener;

import android.view.animation.Animation;

/**
 * Empty view animation listener; override only the callbacks you need.
 */
public abstract class PMXAnimationListener implements Animation.AnimationListener {

    /**
     * Unlike BaseAnimationEndListener, onAnimationEnd is empty here too, so nothing must be
     * overridden.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
