/*
 * Builds a widget button from two IconViews centred on top of each other: a sonar circle
 * underneath and the widget's icon above it, drawn over a background with padding. Sizes are given
 * in dp and turned into pixels once in init, which also builds one reusable sonar animator.
 * animateSonar pulses the circle by growing it to twice its size while fading it out.
 * centerInDimension places the whole view over a target rectangle, and the other public methods
 * reach through to the icon's rotation and text.
 */
package com.zaltafen.pmx_client.views.hotzone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Dimension;
import com.zaltafen.pmx_client.views.IconView;

public class WidgetIconView extends RelativeLayout {

    private static final int SONAR_SIZE = 30;

    private static final int ICON_SIZE = 20;
    private static final int ICON_PADDING = 10;

    private IconView mSonar;
    private IconView mIcon;

    private int mSonarSize;
    private int mIconSize;
    private int mIconPadding;

    private ObjectAnimator mSonarAnimator;

    public long mWidgetId;

    public WidgetIconView(Context context) {
        super(context);
        init(context);
    }

    public WidgetIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Order matters: the sizes must exist before initIcon reads mIconPadding, and the sonar view
     * must exist before the animator targets it; the sonar is added first so the icon is drawn
     * above it.
     */
    private void init(Context context) {
        initSizes();
        initSonar(context);
        initIcon(context);
        initSonarAnimator();
    }

    private void initSizes() {
        final float scale = getResources().getDisplayMetrics().density;

        // Density scaling truncates toward zero; at density 2.0 the sonar size becomes 60 px, the
        // icon size 40 px and the padding 20 px.
        mSonarSize = (int) (SONAR_SIZE * scale);
        mIconSize = (int) (ICON_SIZE * scale);
        mIconPadding = (int) (ICON_PADDING * scale);
    }

    private void initSonar(Context context) {
        final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        mSonar = new IconView(context, 1);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mSonar.setLayoutParams(params);
        mSonar.setTextSize(SONAR_SIZE);
        mSonar.setTextColor(getResources().getColor(R.color.reader_widget_button_sonar));
        mSonar.setIcon(R.string.icon_widget_circle);

        addView(mSonar);
    }

    private void initIcon(Context context) {
        final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        mIcon = new IconView(context, 1);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mIcon.setLayoutParams(params);
        mIcon.setTextSize(ICON_SIZE);
        mIcon.setTextColor(getResources().getColor(R.color.reader_widget_button_icon));
        mIcon.setBackgroundResource(R.drawable.widget_icon_background);
        mIcon.setPadding(mIconPadding, mIconPadding, mIconPadding, mIconPadding);

        addView(mIcon);
    }

    /**
     * The scale goes from 1x to 2x while alpha drops from 1 to 0, which gives an expanding ring
     * that fades out.
     */
    private void initSonarAnimator() {
        final PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 1f, 2f);
        final PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 1f, 2f);

        final PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
        mSonarAnimator = ObjectAnimator.ofPropertyValuesHolder(mSonar, scaleXHolder, scaleYHolder, alphaHolder);
        // A repeat count of 2 plays the pulse three times at 1500 ms each, 4.5 s in all after any
        // start delay, before onAnimationEnd fires; with the default restart mode each repeat
        // begins again at 1x and full alpha.
        mSonarAnimator.setRepeatCount(2);
        mSonarAnimator.setDuration(1500);
        mSonarAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // The last cycle leaves the sonar at 2x and fully transparent, so it is put back
                // to its resting look here.
                mSonar.setAlpha(1.0f);
                mSonar.setScaleX(1.0f);
                mSonar.setScaleY(1.0f);
            }
        });
    }

    public void animateSonar() {
        animateSonarWithDelay(0);
    }

    public void animateSonarWithDelay(int delay) {
        // A call made while a pulse is running is ignored and its delay is dropped, rather than
        // restarting the pulse.
        if (!mSonarAnimator.isRunning()) {
            mSonarAnimator.setStartDelay(delay);
            mSonarAnimator.start();
        }
    }

    public void setIcon(int resourceId) {
        mIcon.setIcon(resourceId);
    }

    public void centerInDimension(Dimension dimension) {
        // The view is a square three times the scaled sonar size, and the margins are measured
        // from the parent's left and top edges so that its centre lands on the rectangle's centre.
        // With a 60 px sonar the size is 180; for a rectangle at x 100 and 200 wide, leftMargin is
        // 100 - 90 + 100 = 110, so the centre sits at 110 + 90 = 200.
        final int size = mSonarSize * 3;
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.leftMargin = dimension.mX - (size / 2) + (dimension.mWidth / 2);
        params.topMargin = dimension.mY - (size / 2) + (dimension.mHeight / 2);
        this.setLayoutParams(params);
    }

    public void startIconAnimation() {
        mIcon.startRotateAnimation();
    }

    public void stopIconAnimation() {
        mIcon.stopRotateAnimation();
    }

    public String getIconString() {
        return mIcon.getText().toString();
    }
}
