/*
 * Advances a ViewPager by one page, with animation, on a repeating timer. The swipe task and
 * interval are handed to a RecursiveRunnable, with the interval also used as its start offset.
 * setSwipeIntervall only stores the new value. It takes effect when resetTimeIntervall stops the
 * runnable, rebuilds it from the stored interval and restarts it.
 */
package com.zaltafen.pmx_client.utils;

import android.support.v4.view.ViewPager;
import android.util.Log;

public class ViewPagerSwiper {

    private static final String LOG_TAG = ViewPagerSwiper.class.getSimpleName();

    private RecursiveRunnable mSwipeRunnable;
    private ViewPager mViewPager;
    private int mSwipeIntervall;

    public ViewPagerSwiper(ViewPager viewPager, int swipeIntervall) {
        mViewPager = viewPager;
        mSwipeIntervall = swipeIntervall;
        initSwipeRunnable();
    }

    private void initSwipeRunnable() {
        Runnable swipeTask = new Runnable() {

            @Override
            public void run() {
                trySwipeViewPager();
            }
        };

        mSwipeRunnable = new RecursiveRunnable(swipeTask, mSwipeIntervall);
        mSwipeRunnable.setStartOffset(mSwipeIntervall);
    }

    private void trySwipeViewPager() {
        try {
            // An IllegalStateException from the pager is logged and swallowed, so the timer keeps
            // firing.
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        } catch (IllegalStateException exception) {
            Log.e(LOG_TAG, ":: trySwipeViewPager ::", exception);
        }
    }

    public void startSwipingInfinitely() {
        mSwipeRunnable.start();
    }

    public void resetTimeIntervall() {
        mSwipeRunnable.stop();
        initSwipeRunnable();
        mSwipeRunnable.start();
    }

    /**
     * The new interval has no effect until resetTimeIntervall rebuilds the runnable.
     */
    public void setSwipeIntervall(int swipeIntervall) {
        mSwipeIntervall = swipeIntervall;
    }

    public void stop() {
        mSwipeRunnable.stop();
    }

}
