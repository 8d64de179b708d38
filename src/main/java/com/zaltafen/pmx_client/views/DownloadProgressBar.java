/*
 * Progress bar that stores values multiplied by 1000 so that an animation between two whole-number
 * steps passes through many intermediate raw values; it hides itself once progress reaches the
 * maximum.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class DownloadProgressBar extends ProgressBar{

    public static final int DURATION_MILLIS = 500;
    // Progress values are scaled up so the animation runs smoothly
    public static final int INTERPOLATION_FACTOR = 1000;

    public DownloadProgressBar(Context context, AttributeSet attrs){
        super(context, attrs);
        setMax(0);
    }

    @Override
    public synchronized void setMax(int max) {
        // Callers pass whole steps; setMax(5) stores 5000.
        super.setMax(max * INTERPOLATION_FACTOR);
    }

    @Override
    public synchronized void setProgress(int progress){
        // Unlike the other progress setters this one takes raw, already-scaled units.
        super.setProgress(progress);
    }

    public void setProgressWithoutAnimation(int progress){
        super.setProgress(progress * INTERPOLATION_FACTOR);
    }

    public void animateProgress(int progress){
        ProgressBarAnimation progressBarAnimation = new ProgressBarAnimation(this, getProgress(), progress * INTERPOLATION_FACTOR);
        // The raw value jumps to the target now while the animation runs from the old raw value,
        // so the finish check below sees the new value; e.g. max 5 and progress 5 give 5000 >=
        // 5000, which resets to 0 and hides the bar.
        setProgressWithoutAnimation(progress);
        progressBarAnimation.setDuration(DURATION_MILLIS);
        startAnimation(progressBarAnimation);
        hideDownloadProgressBarIfFinished();
    }

    private void hideDownloadProgressBarIfFinished(){
        if(getProgress() >= getMax()){
            setProgress(0);
            setVisibility(GONE);
        }
    }

    public void hide(){
        clearAnimation();
        setVisibility(GONE);
    }

    public void show(){
        setVisibility(VISIBLE);
    }

    public void animateToEnd() {
        animateProgress(getProgress() / INTERPOLATION_FACTOR);
    }
}
