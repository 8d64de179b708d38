/*
 * Gives each nineoldandroids animator callback an empty body, so an anonymous subclass states only
 * the events it reacts to.
 */
package com.zaltafen.pmx_client.listener;

import com.nineoldandroids.animation.Animator;

/**
 * Empty nineoldandroids animator listener; override only the callbacks you need.
 */
public abstract class AnimatorListener implements Animator.AnimatorListener {

    /**
     * Start, end, cancel and repeat do nothing unless overridden.
     */
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
