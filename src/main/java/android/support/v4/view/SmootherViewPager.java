/*
 * Makes ViewPager's three-argument current-item change forward to its four-argument overload with
 * a fixed duration, so smooth page changes take 600 milliseconds.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

public class SmootherViewPager extends ViewPager {

    private final static int SMOOTH_SCROLL_DURATION_MS = 600;

    public SmootherViewPager(Context context) {
        super(context);
    }

    public SmootherViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setCurrentItemInternal(int item, boolean smoothScroll, boolean always) {
        // The fourth argument is the animation duration, so smooth scrolls through this path take
        // SMOOTH_SCROLL_DURATION_MS instead of a duration ViewPager works out itself.
        setCurrentItemInternal(item, smoothScroll, always, SMOOTH_SCROLL_DURATION_MS);
    }
}
