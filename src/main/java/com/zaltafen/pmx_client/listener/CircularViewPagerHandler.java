package com.zaltafen.pmx_client.listener;

import android.support.v4.view.ViewPager;

/**
 * Handles <code>OnPageSelected</code> callback events, for displaying circular ViewPager.
 * An instance of this class is to be set as the ViewPager's page change listener.
 * Its callback events are passed on to the outer listener set by calling
 * <code>setOnPageChangeListener</code> of this class.
 */
public class CircularViewPagerHandler implements ViewPager.OnPageChangeListener {

    /** milliseconds */
    public static final int SET_ITEM_DELAY = 300;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;

    /**
     * @param viewPager ViewPager whose pages are handled
     */
    public CircularViewPagerHandler(ViewPager viewPager) {
        mViewPager = viewPager;
        // Starts at page 1 because page 0 is the extra page that wraps around to the end.
        mViewPager.setCurrentItem(1, false); // jump page
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageSelected(int position) {
        handleSetCurrentItemWithDelay(position);
        invokeOnPageSelected(position);
    }

    private void invokeOnPageSelected(int position) {
        if (mListener != null) mListener.onPageSelected(position);
    }

    /**
     * Jumps to the matching inner page after SET_ITEM_DELAY milliseconds.
     */
    private void handleSetCurrentItemWithDelay(final int position) {
        // The delay lets the swipe animation finish before the jump without animation.
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleSetCurrentItem(position);
            }
        }, SET_ITEM_DELAY);
    }

    private void handleSetCurrentItem(int position) {
        // The adapter is read when the delayed jump runs, so it must be set by then.
        int lastPosition = mViewPager.getAdapter().getCount() - 1;

        // Jump only on first and last pages, all other pages can transition directly
        if (position == 0) {
            // Page 0 mirrors the last real page; with 5 pages (0..4) it jumps to page 3.
            mViewPager.setCurrentItem(lastPosition - 1, false);
        } else if (position == lastPosition) {
            // The last page mirrors the first real page, so it jumps back to page 1.
            mViewPager.setCurrentItem(1, false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        invokeOnPageScrollStateChanged(state);
    }

    private void invokeOnPageScrollStateChanged(int state) {
        if (mListener != null) mListener.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        invokeOnPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    private void invokeOnPageScrolled(int position, float positionOffset,
                                      int positionOffsetPixels) {
        if (mListener != null) mListener.onPageScrolled(position, positionOffset,
                positionOffsetPixels);
    }
}
