package com.zaltafen.pmx_client.views.viewpagertransformer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * This is the basic class that will transform the payment page (last page in an article).
 * New animations should extend this class in order to add new functionality.
 */
public abstract class BasePagerTransformer implements ViewPager.PageTransformer {

    /** The width of the ViewPager page. */
    protected int mPageWidth;

    /** A Context. */
    protected Context mContext;

    /** The pixel density. */
    protected float mDensity;

    /**
     * Constructor.<br>
     * Set ups the context and the pixel density. It will also initialize the transformer.
     *
     * @param view The transformer root view.
     */
    public BasePagerTransformer(View view) {
        // The context and density are set before init runs, because subclasses may use them there;
        // subclass fields are not yet initialized at this point.
        mContext = view.getContext();
        mDensity = mContext.getResources().getDisplayMetrics().density;

        init(view);
    }

    /**
     * Init the transformer.
     *
     * @param view The transformer root view.
     */
    protected abstract void init(View view);

    @Override
    public void transformPage(View page, float position) {
        // Pages more than one page width off screen, to either side, get no transform at all.
        if (position > 1 ||
                position < -1) {

            return;
        }

        initPageWidthIfNeeded(page);

        transformVisiblePage(page, position);
    }

    /**
     * Animate the page while the user is scrolling.
     *
     * @param page The {@link View} to be animated.
     * @param position The {@link View}'s current position.
     */
    protected abstract void transformVisiblePage(View page, float position);

    /**
     * Initialize the page width.
     *
     * @param page The {@link View} representing a page.
     */
    private void initPageWidthIfNeeded(View page) {
        // The width is read once, from the first visible page, and then cached; a 0 result from an
        // unlaid-out page is retried on the next call.
        if (mPageWidth == 0) {
            mPageWidth = page.getWidth();
        }
    }
}
