package com.zaltafen.pmx_client.views.viewpagertransformer;

import android.view.View;

import com.zaltafen.pmx_client.R;

/**
 * Handles the payment page's animations while the user scrolls.
 */
public class PaymentPageTransformer extends BasePagerTransformer {

    /** The buttons container {@link View}. */
    private View mButtonsContainer;

    /** The buttons container {@link View}'s height. */
    private int mButtonsContainerHeight;

    /** The jump to payment {@link View}. */
    private View mJumpToPaymentButton;

    /** The jump to payment {@link View}'s translation on the Y axis. */
    private float mJumpToPaymentButtonTranslationY;

    /** The title {@link View}. */
    private View mTitle;

    /** The bookmark indicator. */
    private View mBookmarkIndicator;

    /** The bookmark indicator's translation on the Y axis. */
    private float mBookmarkIndicatorTranslationY;

    public PaymentPageTransformer(View page) {
        super(page);
    }

    @Override
    protected void init(View view) {
        mTitle = view.findViewById(R.id.reader_payment_fragment_title);
        mButtonsContainer = view.findViewById(R.id.reader_payment_fragment_buttons_container);

        // At construction the container may not be laid out yet and report 0, so this is retried
        // on every scroll frame.
        initButtonContainerHeightIfNeeded();
    }

    @Override
    protected void transformVisiblePage(View page, float position) {
        // The title moves at a quarter of the page speed, for example 270 px when position is 1
        // and the page is 1080 px wide, giving a parallax effect.
        mTitle.setTranslationX(position * mPageWidth / 4);

        translateButtonsContainer(position);

        translateJumpToPaymentButtonIfNeeded(position);

        translateBookmarkIndicatorIfNeeded(position);
    }

    /**
     * Initialize the button container height.
     */
    private void initButtonContainerHeightIfNeeded() {
        if (mButtonsContainerHeight == 0) {
            mButtonsContainerHeight = mButtonsContainer.getHeight();
        }
    }

    /**
     * Animates the {@link View} containing the payment options buttons while the user is scrolling.
     *
     * @param position The {@link View}'s current position.
     */
    private void translateButtonsContainer(float position) {
        initButtonContainerHeightIfNeeded();

        mButtonsContainer.setTranslationY(position * mButtonsContainerHeight);
        // Negative X cancels the page's own slide, so the container stays fixed horizontally while
        // it slides vertically by its full height; at position 0 it rests in place.
        mButtonsContainer.setTranslationX(-position * mPageWidth);
    }

    /**
     * If the {@link #mJumpToPaymentButton} is set, once it is set, it will be visible and will play
     * the translation animation.
     *
     * @param position The {@link android.support.v4.view.ViewPager} swiping position.
     */
    private void translateJumpToPaymentButtonIfNeeded(float position) {
        if (mJumpToPaymentButton != null) {
            // At position 1 the button sits at -2 times its offset, and at position 0 at -1 times
            // it, so the button moves away as the payment page scrolls in.
            mJumpToPaymentButton.setTranslationY((position - 1) * mJumpToPaymentButtonTranslationY * 2);
            mJumpToPaymentButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Animate the bookmark indicator translation when the user scrolls to the next article.
     *
     * @param position The {@link android.support.v4.view.ViewPager} swiping position.
     */
    private void translateBookmarkIndicatorIfNeeded(float position) {
        if (mBookmarkIndicator != null &&
                mBookmarkIndicator.getVisibility() == View.VISIBLE) {

            // This uses the same scheme as the jump button but at four times the stored offset,
            // and only while the indicator is visible.
            mBookmarkIndicator.setTranslationY((position - 1) * mBookmarkIndicatorTranslationY * 4);
        }
    }

    /**
     * Set the jump to payment button after it is visible. This will make the button to translate up
     * and bottom, from the screen.
     *
     * @param jumpToPaymentButton The jump to payment button.
     */
    public void setJumpToPaymentButton(View jumpToPaymentButton) {
        if (jumpToPaymentButton != null) {
            mJumpToPaymentButton = jumpToPaymentButton;
            // The offset is the distance from the parent's top to the button's bottom edge, so
            // translating by it moves the button fully below its laid-out spot.
            mJumpToPaymentButtonTranslationY = mJumpToPaymentButton.getY() + mJumpToPaymentButton.getHeight();

            mJumpToPaymentButton.setTranslationY(mJumpToPaymentButtonTranslationY);
        }
    }

    /**
     * Set the bookmark indicator button after it is visible. This will make the bookmark indicator
     * to translate up and bottom, on the animation.
     *
     * @param bookmarkIndicator The bookmark indicator button.
     */
    public void setBookmarkIndicator(View bookmarkIndicator) {
        if (bookmarkIndicator != null) {
            mBookmarkIndicator = bookmarkIndicator;
            mBookmarkIndicatorTranslationY = mBookmarkIndicator.getY() + mBookmarkIndicator.getHeight();

            mBookmarkIndicator.setTranslationY(mBookmarkIndicatorTranslationY);
        }
    }
}
