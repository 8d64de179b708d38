/*
 * Repeats a task through an Android Handler. start() posts itself after the start offset, each run
 * executes the task and posts itself again after the interval, and stop() clears the running flag
 * and removes pending posts.
 */
package com.zaltafen.pmx_client.utils;

import android.os.Handler;

public class RecursiveRunnable implements Runnable {
    private Runnable mRunnableToRepeat;
    private boolean mIsRunning;
    private Handler mHandler;
    /**
     * Stays 0 unless setStartOffset is called before start(), so by default the first run is
     * posted with no delay.
     */
    private int mStartOffset;
    private int mInterval;

    public RecursiveRunnable(Runnable runnableToRepeat, int interval) {
        mRunnableToRepeat = runnableToRepeat;
        mInterval = interval;
    }

    @Override
    public void run() {
        // If a pending post still fires after stop(), it does nothing and does not reschedule,
        // which ends the loop.
        if (mIsRunning) {
            mRunnableToRepeat.run();
            runDelayed(mInterval);
        }
    }

    protected void runDelayed(int delay) {
        // A fresh Handler with no arguments binds to the current thread's Looper, so every repeat
        // stays on the thread that ran the previous one.
        mHandler = new Handler();
        mHandler.postDelayed(this, delay);
    }

    public void stop() {
        mIsRunning = false;
        if (mHandler != null) {
            mHandler.removeCallbacks(this);
        }
    }

    public void start() {
        mIsRunning = true;
        mHandler = new Handler();
        mHandler.postDelayed(this, mStartOffset);
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void setStartOffset(int i) {
        mStartOffset = i;
    }
}
