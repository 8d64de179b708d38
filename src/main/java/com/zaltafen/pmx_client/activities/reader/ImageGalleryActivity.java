/*
 * Shows image widgets in a ViewPager with a caption bar that has a one-line and an expandable
 * multi-line form. If swipeable galleries are enabled by branding, the images on disk for the
 * widget's edition are loaded from the database in the background and the pager opens on the
 * tapped widget; otherwise the pager holds only that widget. The current position is kept across
 * recreation through the saved-state bundle. Each page change rebuilds both captions, then
 * compares their laid-out heights to decide whether to offer the "see more" link. Expand and
 * collapse animations record their start time so a caption rebuild can wait until the animation is
 * over.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.ImageWidgetFragmentPagerAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.PMXAnimationListener;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryActivity extends BaseWidgetActivity implements ViewPager.OnPageChangeListener {

    /**
     * Duration in milliseconds of the alpha fades on the captions and the "see more" link.
     */
    public static final int FADE_ANIMATION_DURATION = 100;
    /**
     * Duration in milliseconds of the caption slide, and the window in which isAnimating reports
     * true.
     */
    public static final int CAPTION_ANIMATION_DURATION = 250;

    private static final String LOG_TAG = ImageGalleryActivity.class.getSimpleName();
    private static final String BUNDLE_KEY_POSITION = "page_position";

    private ViewPager mViewPager;
    private TextView mMultiLineCaption;
    private TextView mSingleLineCaption;
    private ImageWidgetFragmentPagerAdapter mViewPagerAdapter;

    private TextView mSeeMoreText;
    /**
     * Set to the current time when an expand or collapse animation starts, and read by isAnimating
     * and the delayed caption rebuild.
     */
    private long mAnimationStartTime;
    private List<Widget> mImageWidets;
    /**
     * Index into mImageWidets of the shown image; it drives caption text and is saved in
     * onSaveInstanceState.
     */
    private int mPosition;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_image_gallery;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSavedInstanceStateFields(savedInstanceState);
    }

    private void initSavedInstanceStateFields(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the page that was shown before recreation; without a bundle the field stays
            // 0.
            mPosition = savedInstanceState.getInt(BUNDLE_KEY_POSITION);
        }
    }

    @Override
    protected void initViews() throws Exception {
        initTextViews();
        handleInitImageWidgets();
    }

    private void initTextViews() {
        mSingleLineCaption = (TextView) findViewById(R.id.activity_image_gallery_singleline_caption);
        mMultiLineCaption = (TextView) findViewById(R.id.activity_image_gallery_multiline_caption);
        mSeeMoreText = (TextView) findViewById(R.id.activity_image_gallery_see_more);
        // The label is wrapped in <u> tags and parsed as HTML so it appears underlined.
        mSeeMoreText.setText(Html.fromHtml("<u>" + getString(R.string.image_widget_caption_see_more) + "</u>"));
    }

    private void handleInitImageWidgets() throws PageNotFoundException {
        if (Branding.getBoolean("reader_image_gallery_swipeable_enabled")) {
            initImageWidgetsOnDiskOfEditionAsync();
        } else {
            // In non-swipeable mode the gallery has exactly one entry, so mPosition 0 points at
            // the tapped widget.
            mImageWidets = new ArrayList<>();
            mImageWidets.add(mWidget);
            initViewPager();
            prepareCaptionTextIfNeeded();
        }
    }

    private void initImageWidgetsOnDiskOfEditionAsync() throws PageNotFoundException {
        showProgressCircle();
        AsyncDatabaseHelper.getImageWidgetsOnDiskOfEdition(mWidget.getEditionId(), new AutomaticInvokerTaskListener<List<Widget>>() {
            @Override
            public void onTaskFinished(List<Widget> imageWidgets) {
                handleShowImages(imageWidgets);
            }
        });
    }

    private void handleShowImages(List<Widget> imageWidgets) {
        // The query finishes asynchronously, so views are only touched if the activity is not
        // already finishing.
        if (!isFinishing()) {
            mImageWidets = imageWidgets;
            dismissProgressCircle();
            initViewPager();
            handlePositionInGallery();
        }
    }

    private void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.activity_image_gallery_view_pager);
        mViewPagerAdapter = new ImageWidgetFragmentPagerAdapter(getSupportFragmentManager(), this, mImageWidets);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
    }

    /**
     * Order matters: the position must be resolved and the pager moved before captions read
     * mImageWidets.get(mPosition).
     */
    private void handlePositionInGallery() {
        initPositionIfNeeded();
        selectImage();
        prepareCaptionTextIfNeeded();
    }

    private void initPositionIfNeeded() {
        // A value of 0 is treated as "not restored", so a saved position of 0 is also recomputed
        // from the tapped widget.
        if (mPosition == 0) {
            mPosition = getWidgetPositionInGallery();
        }
    }

    /**
     * Linear search by id, for example ids [7, 9, 12] with the tapped id 9 give index 1. If the id
     * is not found, the first image is used.
     */
    private int getWidgetPositionInGallery() {
        for (int i = 0; i < mImageWidets.size(); i++) {
            if (mImageWidets.get(i).mId == mWidget.mId) {
                return i;
            }
        }
        return 0;
    }

    private void selectImage() {
        mViewPager.setCurrentItem(mPosition, false);
    }

    private void prepareCaptionTextIfNeeded() {
        // Skips caption work when the list is null or empty, since setCaptionText would index into
        // it.
        if (!Utils.isCollectionEmpty(mImageWidets)) {
            prepareCaptionText();
        }
    }

    private void prepareCaptionText() {
        setCaptionText(mSingleLineCaption);
        setCaptionText(mMultiLineCaption);
        // Heights are only valid after layout, so the comparison waits for the single-line caption
        // to be laid out. A taller multi-line caption means the text does not fit on one line and
        // needs the "see more" link.
        UiUtils.waitForLayoutPrepared(mSingleLineCaption, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View view) {
                if (mMultiLineCaption.getHeight() > mSingleLineCaption.getHeight()) {
                    prepareForMultiLineCaption();
                } else {
                    prepareForSingleLineCaption();
                }
            }
        });
    }

    private void prepareForMultiLineCaption() {
        mSingleLineCaption.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mMultiLineCaption.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // The single-line caption becomes clickable only when there is more text to reveal.
        mSingleLineCaption.setClickable(true);
        fadeSeeMoreTextIn();
        setSingleLineCaptionToLeftOfSeeMoreText();
    }

    private void fadeSeeMoreTextIn() {
        fadeTextIn(mSeeMoreText);
        mSeeMoreText.setClickable(true);
    }

    private void setSingleLineCaptionToLeftOfSeeMoreText() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSingleLineCaption.getLayoutParams();
        // Keeps the truncated caption from running under the "see more" link.
        params.addRule(RelativeLayout.LEFT_OF, R.id.activity_image_gallery_see_more);
        mSingleLineCaption.setLayoutParams(params);
    }

    private void prepareForSingleLineCaption() {
        mSingleLineCaption.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mMultiLineCaption.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mSingleLineCaption.setClickable(false);
        fadeSeeMoreTextOut();
        removeToLeftOfRuleFromSingleLineCaption();
    }

    private void fadeSeeMoreTextOut() {
        fadeTextOut(mSeeMoreText);
        mSeeMoreText.setClickable(false);
    }

    private void removeToLeftOfRuleFromSingleLineCaption() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSingleLineCaption.getLayoutParams();
        // An anchor id of 0 clears the LEFT_OF rule, so the caption can span the full width again.
        params.addRule(RelativeLayout.LEFT_OF, 0);
        mSingleLineCaption.setLayoutParams(params);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Do nothing.
    }

    @Override
    public void onPageSelected(int position) {
        mPosition = position;
        handlePrepareCaptionText();
    }

    private void handlePrepareCaptionText() {
        // Rebuilding captions changes their heights, so during an expand or collapse animation the
        // rebuild is postponed until the slide is finished.
        if (isAnimating()) {
            prepareCaptionTextWithDelay();
        } else {
            prepareCaptionText();
        }
    }

    private boolean isAnimating() {
        // True while less than CAPTION_ANIMATION_DURATION ms have passed since
        // mAnimationStartTime. For example, a start 100 ms ago gives -100 > -250.
        return mAnimationStartTime - System.currentTimeMillis() > -CAPTION_ANIMATION_DURATION;
    }

    private void prepareCaptionTextWithDelay() {
        // The Handler is created on the UI thread, so the delayed rebuild also runs there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                prepareCaptionText();
            }
        }, CAPTION_ANIMATION_DURATION - (mAnimationStartTime - System.currentTimeMillis()));
    }

    private void setCaptionText(TextView caption) {
        Widget currentWidget = mImageWidets.get(mPosition);
        String imageDescription = currentWidget.mDescription;
        // An empty or null description clears the caption and hides both it and the "see more"
        // link, so no stale text from the previous page stays visible.
        if (TextUtils.isEmpty(imageDescription)) {
            caption.setText("");
            fadeTextOut(caption);
            fadeSeeMoreOutIfNeeded();
        } else {
            caption.setText(imageDescription);
            fadeTextIn(caption);
        }
    }

    private void fadeTextOut(TextView caption) {
        caption.animate().alpha(0).setDuration(FADE_ANIMATION_DURATION);
    }

    private void fadeSeeMoreOutIfNeeded() {
        // Only fades out when the link is fully shown, so a link that is already hidden or
        // mid-fade is left alone.
        if (mSeeMoreText.getAlpha() == 1) {
            fadeSeeMoreTextOut();
        }
    }

    private void fadeTextIn(TextView caption) {
        caption.animate().alpha(1).setDuration(FADE_ANIMATION_DURATION);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // When the user starts swiping while the caption is expanded, it collapses first so the
        // next page's caption starts in the one-line form.
        if (state == ViewPager.SCROLL_STATE_DRAGGING && mMultiLineCaption.getVisibility() == View.VISIBLE) {
            animateMultiLineCaptionOut();
        }
    }

    private void animateMultiLineCaptionOut() {
        mSingleLineCaption.setVisibility(View.VISIBLE);
        mMultiLineCaption.setVisibility(View.INVISIBLE);
        // Slides the multi-line caption down by the height difference between the two caption
        // forms, from its expanded place toward where the one-line caption sits.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, mMultiLineCaption.getHeight() - mSingleLineCaption.getHeight());
        animation.setDuration(CAPTION_ANIMATION_DURATION);
        animation.setAnimationListener(new PMXAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The link returns only after the slide ends, so it does not overlap the moving
                // caption.
                fadeSeeMoreTextIn();
            }
        });
        mMultiLineCaption.startAnimation(animation);
        // The time is recorded after startAnimation, and isAnimating and the delayed rebuild
        // measure from this value.
        mAnimationStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_KEY_POSITION, mPosition);
    }

    public void onClickExpandCaption(View v) {
        // Ignores taps before the image list has loaded.
        if (!Utils.isCollectionEmpty(mImageWidets)) {
            animateMultiLineCaptionIn();
        }
    }

    private void animateMultiLineCaptionIn() {
        mSingleLineCaption.setVisibility(View.INVISIBLE);
        mMultiLineCaption.setVisibility(View.VISIBLE);
        fadeSeeMoreTextOut();
        // The reverse of the collapse: the caption starts shifted down by the height difference
        // and slides up to its expanded place.
        TranslateAnimation animation = new TranslateAnimation(0, 0, mMultiLineCaption.getHeight() - mSingleLineCaption.getHeight(), 0);
        animation.setDuration(CAPTION_ANIMATION_DURATION);
        mMultiLineCaption.startAnimation(animation);
        mAnimationStartTime = System.currentTimeMillis();
    }

    public void onClickCollapseCaption(View v) {
        if (!Utils.isCollectionEmpty(mImageWidets)) {
            animateMultiLineCaptionOut();
        }
    }
}
