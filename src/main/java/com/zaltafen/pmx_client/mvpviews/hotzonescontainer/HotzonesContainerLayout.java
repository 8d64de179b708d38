/*
 * Overlays a page with hotzone views and optional widget icons placed at page pixel coordinates,
 * and copies the reader's zoom and pan onto itself through scale and translation. Videos play
 * inline over a matching hotzone. The presenter receives page ids and dimensions only at creation,
 * so the setters must run before createPresenter. Every child lookup is a linear scan by view type
 * and widget id, and the first match wins. The owner forwards onResume and onPause so the
 * presenter registers with the event bus only while the page is active.
 */
package com.zaltafen.pmx_client.mvpviews.hotzonescontainer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.hannesdorfmann.mosby.mvp.layout.MvpRelativeLayout;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.HotzoneViewNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetIconNotFoundException;
import com.zaltafen.pmx_client.models.edition.Hotzone;
import com.zaltafen.pmx_client.utils.Dimension;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PMXMediaController;
import com.zaltafen.pmx_client.utils.ottoevents.LaunchMediaPlayerEvent;
import com.zaltafen.pmx_client.views.AspectRatioVideoView;
import com.zaltafen.pmx_client.views.hotzone.HotzoneView;
import com.zaltafen.pmx_client.views.hotzone.WidgetIconView;

import java.util.List;
import java.util.Random;

public class HotzonesContainerLayout extends MvpRelativeLayout<HotzonesContainerView, HotzonesContainerPresenter> implements HotzonesContainerView {

    private static final String LOG_TAG = HotzonesContainerLayout.class.getSimpleName();

    /**
     * This is passed to the presenter together with the screen size and must be set before
     * createPresenter.
     */
    private Dimension mPageDimension;
    /**
     * The page ids reach the presenter only in createPresenter, so changing them later has no
     * effect on it.
     */
    private long mSinglePageId;
    private long mLeftPageId;
    private long mRightPageId;
    /**
     * When false, shouldTransformHotzones blocks every transform.
     */
    private boolean mIsVisibleToUser;
    /**
     * This supplies the random start delays that stagger the icon pop-in animations.
     */
    private Random mRandom;

    public HotzonesContainerLayout(Context context) {
        super(context);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        setLayoutParams(layoutParams);

        // View pivots are measured in pixels, so scaling happens about a point half a pixel from
        // the top-left corner, and the translations then move the scaled container.
        setPivotX(0.5f);
        setPivotY(0.5f);

        mRandom = new Random();
    }

    @Override
    public HotzonesContainerPresenter createPresenter() {
        // The screen size is taken in pixels from the display metrics.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        HotzonesContainerPresenter hotzonesContainerPresenter = new HotzonesContainerPresenter();
        hotzonesContainerPresenter.setSinglePageId(mSinglePageId);
        hotzonesContainerPresenter.setDoublePageIds(mLeftPageId, mRightPageId);
        hotzonesContainerPresenter.setDimensions(new Dimension(displayMetrics.widthPixels, displayMetrics.heightPixels), mPageDimension);
        return hotzonesContainerPresenter;
    }

    public void setPageDimension(Dimension pageDimension) {
        mPageDimension = pageDimension;
    }

    public void setSinglePageId(long mSinglePageId) {
        this.mSinglePageId = mSinglePageId;
    }

    public void setDoublePageIds(long leftPageId, long rightPageId) {
        mLeftPageId = leftPageId;
        mRightPageId = rightPageId;
    }

    public void setIsVisibleToUser(boolean isVisibleToUser) {
        mIsVisibleToUser = isVisibleToUser;
    }

    public void onResume() {
        // This must be paired with onPause by the owner so that registration and unregistration
        // stay balanced.
        presenter.tryRegisterEventBus();
    }

    public void onPause() {
        presenter.tryUnregisterEventBus();
    }

    @Override
    public void addHotzones(List<Hotzone> hotzones) {

        // Any earlier hotzones, icons and video views are cleared first. Each hotzone is then
        // added before its own icon, so the icon is drawn above it.
        removeAllViews();

        for (Hotzone hotzone : hotzones) {
            addHotzone(hotzone);
            addWidgetIconViewIfNeeded(hotzone);
        }
    }

    private void addHotzone(Hotzone hotzone) {
        HotzoneView hotzoneView = new HotzoneView(getContext());

        // Hotzone size and position are used directly as pixels relative to the container's
        // top-left corner.
        RelativeLayout.LayoutParams hotzoneLayoutParams = new RelativeLayout.LayoutParams(hotzone.mWidth, hotzone.mHeight);
        hotzoneLayoutParams.leftMargin = hotzone.mX;
        hotzoneLayoutParams.topMargin = hotzone.mY;

        hotzoneView.setLayoutParams(hotzoneLayoutParams);
        // Hotzones start fully transparent.
        hotzoneView.setAlpha(0.0f);
        hotzoneView.mWidgetId = hotzone.getWidgetId();
        hotzoneView.mWidgetType = hotzone.getType();
        // getVideoHotzoneView checks this flag to skip hotzones that carry an icon.
        hotzoneView.setHasIcon(hotzone.hasIcon());

        addView(hotzoneView);
    }

    private void addWidgetIconViewIfNeeded(Hotzone hotzone) {
        if (hotzone.hasIcon()) {
            WidgetIconView widgetIconView = new WidgetIconView(getContext());

            widgetIconView.centerInDimension(hotzone.getDimension());
            widgetIconView.setIcon(hotzone.getWidgetIconId());
            widgetIconView.animateSonar();
            widgetIconView.mWidgetId = hotzone.getWidgetId();

            widgetIconView.setScaleX(0f);
            widgetIconView.setScaleY(0f);

            // Icons pop in from scale 0 with an overshoot after a random delay of 200 to 399 ms,
            // since nextInt(200) yields 0 to 199 before 200 is added. This staggers the icons on a
            // page.
            widgetIconView.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setStartDelay(mRandom.nextInt(200) + 200)
                    .setInterpolator(AnimationUtils.loadInterpolator(getContext(),
                            android.R.interpolator.overshoot));

            addView(widgetIconView);
        }
    }

    @Override
    public void transformHotzonesContainer(float zoomLevel, float leftOffsetFromRight, float topOffsetFromBottom) {
        // Scale and both offsets are applied together or not at all.
        if (shouldTransformHotzones(zoomLevel, leftOffsetFromRight, topOffsetFromBottom)) {
            setScaleX(zoomLevel);
            setScaleY(zoomLevel);
            setLeftOffset(leftOffsetFromRight);
            setTopOffset(topOffsetFromBottom);
        }
    }

    private boolean shouldTransformHotzones(float zoomLevel, float leftOffsetFromRight, float topOffsetFromBottom) {
        // Skips the identity transform (zoom exactly 1 with both offsets 0) when the container is
        // already untransformed, and any change while the page is hidden from the user.
        return mIsVisibleToUser && (zoomLevel < 1.0f ||
                zoomLevel > 1.0f ||
                (zoomLevel == 1.0f && leftOffsetFromRight != 0) ||
                (zoomLevel == 1.0f && topOffsetFromBottom != 0) ||
                getScaleX() != 1.0f || getScaleY() != 1.0f ||
                getTranslationX() != 0 || getTranslationY() != 0);
    }

    @Override
    public void setLeftOffset(float leftOffset) {
        setTranslationX(leftOffset);
    }
    @Override
    public void setTopOffset(float topOffset) {
        setTranslationY(topOffset);
    }

    @Override
    public void handleShowHotzones() {

        int childCount = getChildCount();
        // Icons restart their sonar animation, while hotzones animate unless their widget type is
        // TEXT or IMAGE.
        for (int i = 0; i < childCount; i++) {
            handleShowHotzone(getChildAt(i));
        }
    }

    private void handleShowHotzone(View view) {
        if (view instanceof WidgetIconView) {
            ((WidgetIconView) view).animateSonar();
        } else if (view instanceof HotzoneView) {
            animateHotzoneIfAllowed((HotzoneView) view);
        }
    }

    private void animateHotzoneIfAllowed(HotzoneView hotzoneView) {
        // TEXT and IMAGE hotzones never animate on show.
        if (hotzoneView.mWidgetType != WidgetType.TEXT &&
                hotzoneView.mWidgetType != WidgetType.IMAGE) {
            hotzoneView.doAnimation();
        }
    }

    @Override
    public boolean isVisibleToUser() {
        return mIsVisibleToUser;
    }

    @Override
    public float getTranslationX() {
        return super.getTranslationX();
    }
    @Override
    public float getTranslationY() {
        return super.getTranslationY();
    }

    @Override
    public boolean isVideoViewVisible() {
        // A finished video is only set to GONE, so it still counts here until removeAllVideoViews
        // or addHotzones removes it.
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            if (getChildAt(i) instanceof AspectRatioVideoView) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void tryShowVideoView(long widgetId, String videoPath) {
        try {
            showVideoView(widgetId, videoPath);
        } catch (HotzoneViewNotFoundException e) {
            Log.e(LOG_TAG, ":: tryShowVideoView ::", e);
        }
    }

    private void showVideoView(long widgetId, String videoPath) throws HotzoneViewNotFoundException {

        // The video view is built before the hotzone lookup, so if the lookup throws, that view is
        // never attached.
        AspectRatioVideoView videoView = createVideoView(widgetId, videoPath);

        HotzoneView videoHotzoneView = getVideoHotzoneView(widgetId);

        // The layout params copy the hotzone's laid-out bounds, which are all 0 if the hotzone has
        // not yet been laid out.
        RelativeLayout.LayoutParams videoViewLayoutParams = getVideoLayoutParams(videoHotzoneView);

        addView(videoView, videoViewLayoutParams);

        videoView.start();
    }

    private AspectRatioVideoView createVideoView(long widgetId, String videoPath) {
        Context context = getContext();

        final AspectRatioVideoView videoView = new AspectRatioVideoView(context);

        PMXMediaController mediaController = new PMXMediaController(context);
        // The full-screen button posts a LaunchMediaPlayerEvent carrying this widget id on the
        // shared event bus.
        mediaController.setOnFullScreenClickListener(createOnFullScreenButtonClickListener(widgetId));
        videoView.setMediaController(mediaController);
        videoView.setVideoPath(videoPath);
        setVideoOnCompletionListener(videoView, widgetId);

        return videoView;
    }

    private View.OnClickListener createOnFullScreenButtonClickListener(final long widgetId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBusProvider.getInstance().post(new LaunchMediaPlayerEvent(widgetId));
            }
        };
    }

    private void setVideoOnCompletionListener(final AspectRatioVideoView videoView, final long widgetId) {
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // On completion the video is hidden rather than removed, and the widget's icon is
                // set back to play.
                videoView.setVisibility(View.GONE);
                trySetWidgetIcon(widgetId, R.string.icon_widget_play);
            }
        });
    }

    private HotzoneView getVideoHotzoneView(long widgetId) throws HotzoneViewNotFoundException {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view instanceof HotzoneView) {
                HotzoneView hotzoneView = (HotzoneView) view;
                // Only a hotzone without an icon can host the video, and the first one with a
                // matching widget id is used.
                if (hotzoneView.mWidgetId == widgetId && !hotzoneView.hasIcon()) {
                    return hotzoneView;
                }
            }
        }

        throw new HotzoneViewNotFoundException(widgetId);
    }

    private RelativeLayout.LayoutParams getVideoLayoutParams(HotzoneView hotzoneView) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(hotzoneView.getWidth(), hotzoneView.getHeight());
        layoutParams.leftMargin = hotzoneView.getLeft();
        layoutParams.topMargin = hotzoneView.getTop();
        return layoutParams;
    }

    @Override
    public void removeAllVideoViews() {
        int childCount = getChildCount();
        // Iterate backwards so removing a child doesn't shift the ones not yet visited
        for (int i = childCount - 1; i >= 0; i--) {
            View childAt = getChildAt(i);
            if (childAt instanceof AspectRatioVideoView) {
                // Removing by index keeps the remaining indices below i valid.
                removeViewAt(i);
            }
        }
    }

    @Override
    public void trySetWidgetIcon(long widgetId, int iconId) {
        try {
            setWidgetIcon(widgetId, iconId);
        } catch (WidgetIconNotFoundException e) {
            Log.e(LOG_TAG, ":: trySetWidgetIcon ::", e);
        }
    }

    private void setWidgetIcon(long widgetId, int iconId) throws WidgetIconNotFoundException {
         WidgetIconView widgetIconView = getWidgetIconView(widgetId);
         widgetIconView.setIcon(iconId);
         // This stops the spinner animation started by setWidgetIconInProgress.
         widgetIconView.stopIconAnimation();
    }

    private WidgetIconView getWidgetIconView(long widgetId) throws WidgetIconNotFoundException {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view instanceof WidgetIconView) {
                WidgetIconView widgetIconView = (WidgetIconView) view;
                if (widgetIconView.mWidgetId == widgetId) {
                    return widgetIconView;
                }
            }
        }

        throw new WidgetIconNotFoundException(widgetId);
    }

    @Override
    public void trySetWidgetIconInProgress(long widgetId) {
        try {
            setWidgetIconInProgress(widgetId);
        } catch (WidgetIconNotFoundException e) {
            Log.e(LOG_TAG, ":: trySetWidgetIconInProgress ::", e);
        }
    }

    private void setWidgetIconInProgress(long widgetId) throws WidgetIconNotFoundException {
        WidgetIconView widgetIconView = getWidgetIconView(widgetId);
        // The spinner keeps animating until trySetWidgetIcon replaces it and stops the animation.
        widgetIconView.setIcon(R.string.icon_spinner);
        widgetIconView.startIconAnimation();
    }

    @Override
    public void changePauseWidgetIconsToPlay() {
        Context context = getContext();
        int pauseString = R.string.icon_widget_pause;
        int playString = R.string.icon_widget_play;

        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);

            if (childAt instanceof WidgetIconView) {
                WidgetIconView widgetIconView = (WidgetIconView) childAt;
                // The icon's text is compared with the resolved pause string, and TextUtils.equals
                // treats a null icon string as no match. Only icons showing pause are switched to
                // play.
                if (TextUtils.equals(widgetIconView.getIconString(), context.getString(pauseString))) {
                    widgetIconView.setIcon(playString);
                }
            }

        }
    }

    @Override
    public void animateWidgetIconSonarsWithDelay(int startDelay) {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof WidgetIconView) {
                WidgetIconView widgetIconView = (WidgetIconView) childAt;
                // Every icon receives the same delay, unlike the random stagger used when icons
                // are first added.
                widgetIconView.animateSonarWithDelay(startDelay);
            }
        }
    }

    @Override
    public void animateSearchHotzone(long widgetId) {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof HotzoneView) {
                HotzoneView hotzoneView = (HotzoneView) childAt;
                if (hotzoneView.mWidgetId == widgetId) {
                    animateSearchHotzone(hotzoneView);
                    // Only the first hotzone with this widget id is highlighted.
                    break;
                }
            }
        }
    }

    private void animateSearchHotzone(final HotzoneView hotzoneView) {
        // The search highlight colour lasts for the show animation and is replaced by the normal
        // widget highlight colour when the animation ends.
        hotzoneView.setBackgroundColor(getResources().getColor(R.color.reader_search_result_hotzone_highlighting));
        hotzoneView.doShowAnimation(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(@SuppressWarnings("NullableProblems") Animator animation) {
                hotzoneView.setBackgroundColor(getResources().getColor(R.color.reader_widget_hotzone_highlighting));
            }
        });
    }
}
