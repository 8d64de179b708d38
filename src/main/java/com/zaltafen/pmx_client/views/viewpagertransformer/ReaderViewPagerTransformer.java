package com.zaltafen.pmx_client.views.viewpagertransformer;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.zaltafen.pmx_client.R;

public class ReaderViewPagerTransformer implements ViewPager.PageTransformer {

    /** The button that will scroll to the payment page. */
    private View mJumpToPaymentButton;

    /** The bookmark indicator. */
    private View mBookmarkIndicator;

    /** Handles payment page animations. */
    private PaymentPageTransformer mPaymentPageTransformer;

    @Override
    public void transformPage(View page, float position) {
        // Only the payment page is transformed; every page, including this one, then has its layer
        // type reset below.
        if (isPaymentPage(page)) {
            handlePaymentPage(page, position);
        }

        page.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    /**
     * Check if {@code page} is the payment page.
     *
     * @param page The {@link android.support.v4.view.ViewPager} page being checked.
     * @return True if the page passes the checking.
     */
    private boolean isPaymentPage(View page) {
        return page.getId() == R.id.root_view_id_reader_payment_page_fragment;
    }

    /**
     * Check if the payment page is visible, before start animating it.
     *
     * @param page The {@link android.support.v4.view.ViewPager} page being scrolled.
     * @param position The {@link android.support.v4.view.ViewPager} swiping position.
     */
    private void handlePaymentPage(View page, float position) {
        // The transformer is built lazily the first time the payment page comes within one page
        // width.
        if (position <= 1) {
            if (mPaymentPageTransformer == null) {
                mPaymentPageTransformer = new PaymentPageTransformer(page);
                // The buttons are set only on creation, so setters called later reach this
                // transformer only after it has been dropped and rebuilt.
                mPaymentPageTransformer.setJumpToPaymentButton(mJumpToPaymentButton);
                mPaymentPageTransformer.setBookmarkIndicator(mBookmarkIndicator);
            }

            mPaymentPageTransformer.transformPage(page, position);
        } else {
            // Once the page is more than one page to the right, the transformer is discarded, and
            // it is rebuilt with fresh view measurements on return.
            mPaymentPageTransformer = null;
        }
    }

    /**
     * Set the button to scroll to the payment page.
     *
     * @param jumpToPaymentButton The button to scroll to the payment page.
     */
    public void setJumpToPaymentButton(View jumpToPaymentButton) {
        mJumpToPaymentButton = jumpToPaymentButton;
    }

    /**
     * Setter for the bookmark indicator.
     *
     * @param bookmarkIndicator The bookmark indicator.
     */
    public void setBookmarkIndicator(View bookmarkIndicator) {
        mBookmarkIndicator = bookmarkIndicator;
    }
}
