/*
 * Loads the widgets of one page, or of a two-page spread, from the database, turns each video
 * widget and each widget control into a hotzone rectangle scaled to fit the page on screen, and
 * hands those hotzones to the view. attachView registers on the event bus and starts loading; the
 * database callback starts a background task that rebuilds mHotzones, and its listener adds them
 * to the view if the view is still attached. Page ids and dimensions must be set before
 * attachView, because loading and scaling read them. Event-bus handlers forward page transforms,
 * clicks, video toggling and icon updates to the view, mostly only while it is attached and
 * visible.
 */
package com.zaltafen.pmx_client.mvpviews.hotzonescontainer;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.edition.Hotzone;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBasePresenter;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.Dimension;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.AnimateSearchHotzoneEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzonesMissedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderPageClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.RefreshHotzonesEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SetWidgetIconEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SetWidgetIconInProgressEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToggleVideoViewEvent;
import com.zaltafen.pmx_client.utils.ottoevents.TransformPageEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows the {@link Hotzone}s of the {@link HotzonesContainerView}.
 */
public class HotzonesContainerPresenter extends MvpPmxBasePresenter<HotzonesContainerView> {

    /**
     * A positive id, with both spread ids left at zero, selects single-page loading.
     */
    public void setSinglePageId(long id) {
        mSinglePageId = id;
    }

    /**
     * Any non-zero id here makes isSinglePageHotzone false, so the spread path is used even if a
     * single page id was also set.
     */
    public void setDoublePageIds(long leftId, long rightId) {
        mLeftPageId = leftId;
        mRightPageId = rightId;
    }

    /**
     * getScaleFactor divides by the page width and height, so a zero page size gives an infinite
     * or NaN float factor.
     */
    public void setDimensions(Dimension screenDimension, Dimension pageDimension) {
        mScreenDimension = screenDimension;
        mPageDimension = pageDimension;
    }

    @Override
    public void attachView(HotzonesContainerView view) {
        super.attachView(view);
        tryRegisterEventBus();

        loadHotzonesAsync();
    }

    /**
     * Takes the smaller ratio so the whole page fits on screen. Example: screen 1080x1920 and page
     * 540x1200 give ratios 2.0 and 1.6, so 1.6 is used.
     */
    private float getScaleFactor() {
        final float widthScaleFactor = (float) mScreenDimension.mWidth / mPageDimension.mWidth;
        final float heightScaleFactor = (float) mScreenDimension.mHeight / mPageDimension.mHeight;
        return widthScaleFactor > heightScaleFactor ? heightScaleFactor : widthScaleFactor;
    }

    private void loadHotzonesAsync() {
        if (isSinglePageHotzone())
            loadSinglePageHotzonesAsync(mSinglePageId);
        else
            loadDoublePageHotzonesAsync(mLeftPageId, mRightPageId);
    }

    private boolean isSinglePageHotzone() {
        return mSinglePageId > 0 && mLeftPageId == 0 && mRightPageId == 0;
    }

    private void loadSinglePageHotzonesAsync(final long pageId) {
        AsyncDatabaseHelper.getAllWidgetsOfPageForReader(pageId, new AutomaticInvokerTaskListener<List<Widget>>() {
            @Override
            public void onTaskFinished(List<Widget> result) {
                initHotzonesAsync(result);
            }
        });
    }

    private void initHotzonesAsync(final List<Widget> widgets) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(createInitHotzonesTaskListener()) {
            @Override
            protected Void doInBackground() throws Exception {
                initHotzones(widgets);
                return null;
            }
        });
    }

    private AutomaticInvokerTaskListener<Void> createInitHotzonesTaskListener() {
        return new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                addHotzonesIfAllowed();
            }
        };
    }

    /**
     * Clears first so that a refresh rebuilds the list instead of appending duplicates;
     * synchronized with click handling and addHotzones, which read the same list.
     */
    private synchronized void initHotzones(List<Widget> widgets) {
        mHotzones.clear();
        initHotzones(widgets, 0);
    }

    private void initHotzones(List<Widget> widgets, int leftOffset) {
        for (Widget widget : widgets) {
            // A video widget's own hotzone is added before its controls, so the backward scan in
            // handleReaderPageClicked prefers a control when they overlap.
            initVideoHotzoneIfNeeded(widget, leftOffset);
            initWidgetControlHotzones(widget, leftOffset);
        }
    }

    private void initVideoHotzoneIfNeeded(Widget widget, int leftOffset) {
        boolean isVideoWidget = widget.getType() == WidgetType.VIDEO;
        if (isVideoWidget) {
            Hotzone hotzone = createHotzone(createDimension(widget), leftOffset);
            hotzone.setWidget(widget);
            mHotzones.add(hotzone);
        }
    }

    private Dimension createDimension(Widget w) {
        return new Dimension(w.mX, w.mY, w.mWidth, w.mHeight);
    }

    private Hotzone createHotzone(Dimension dimension, int leftOffset) {
        final float scaleFactor = getScaleFactor();
        Hotzone hotzone = new Hotzone();
        hotzone.mX = calcHotzoneXPosition(scaleFactor, dimension.mX, leftOffset);
        // The int casts truncate, so scaled edges may be up to one pixel short.
        hotzone.mY = (int) (dimension.mY * scaleFactor);
        hotzone.mWidth = (int) (dimension.mWidth * scaleFactor);
        hotzone.mHeight = (int) (dimension.mHeight * scaleFactor);
        return hotzone;
    }

    private int calcHotzoneXPosition(float scaleFactor, int x, int leftOffset) {
        // Right-page x adds half the screen width, then subtracts the centering margin that
        // setInitialOffsets passes to the view. Example: screen width 1080, page width 540, scale
        // 1.6 gives margin (1080 - 864) / 2 = 108, so x = 100 becomes 160 + 540 - 108 = 592.
        return leftOffset == 0 ?
                (int) (x * scaleFactor) :
                (int) (x * scaleFactor) + leftOffset - calcInitialLeftOffset(scaleFactor);
    }

    private int calcInitialLeftOffset(float scaleFactor) {
        // Because the scale factor never lets the scaled page exceed the screen, this margin is
        // zero or positive.
        return (int) ((mScreenDimension.mWidth - (mPageDimension.mWidth * scaleFactor)) / 2);
    }

    private void initWidgetControlHotzones(Widget widget, int leftOffset) {
        for (WidgetControl wc : widget.getWidgetControls()) {
            Hotzone hotzone = createHotzone(createDimension(wc), leftOffset);
            hotzone.setWidget(widget);
            hotzone.setWidgetControl(wc);
            mHotzones.add(hotzone);
        }
    }

    private Dimension createDimension(WidgetControl wc) {
        return new Dimension(wc.mX, wc.mY, wc.mWidth, wc.mHeight);
    }

    private void addHotzonesIfAllowed() {
        // The background build can finish after the view has detached; in that case the hotzones
        // are kept but not shown.
        if (isViewAttached()) {
            final HotzonesContainerView view = getView();
            setInitialOffsets(view);
            addHotzones(view);
        }
    }

    private void setInitialOffsets(HotzonesContainerView view) {
        final float scaleFactor = getScaleFactor();
        view.setLeftOffset(calcInitialLeftOffset(scaleFactor));
        view.setTopOffset(calcInitialTopOffset(scaleFactor));
    }

    private int calcInitialTopOffset(float scaleFactor) {
        return (int) ((mScreenDimension.mHeight - (mPageDimension.mHeight * scaleFactor)) / 2);
    }

    /**
     * Passes the shared list itself, under the same lock as the rebuilds.
     */
    private synchronized void addHotzones(HotzonesContainerView view) {
        view.addHotzones(mHotzones);
    }

    private void loadDoublePageHotzonesAsync(long leftId, long rightId) {
        AsyncDatabaseHelper.getAllWidgetsOfDoublePageForReader(leftId, rightId, new AutomaticInvokerTaskListener<List<List<Widget>>>() {
            @Override
            public void onTaskFinished(List<List<Widget>> result) {
                initDoublePageHotzonesAsync(result);
            }
        });
    }

    private void initDoublePageHotzonesAsync(final List<List<Widget>> widgetLists) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(createInitHotzonesTaskListener()) {
            @Override
            protected Void doInBackground() throws Exception {
                initDoublePageHotzones(widgetLists);
                return null;
            }
        });
    }

    /**
     * The first call clears mHotzones and adds the left page unshifted; the second appends the
     * right page. The result list needs at least two entries, or get(1) throws inside the
     * background task.
     */
    private synchronized void initDoublePageHotzones(List<List<Widget>> widgetLists) {
        initHotzones(widgetLists.get(0));
        initHotzones(widgetLists.get(1), mScreenDimension.mWidth / 2);
    }

    @Override
    public void tryRegisterEventBus() {
        super.tryRegisterEventBus();
    }

    @Override
    public void tryUnregisterEventBus() {
        super.tryUnregisterEventBus();
    }

    @Subscribe
    public void onTransformPage(TransformPageEvent event) {
        transformHotzonesIfAllowed(event.mScale, event.mTranslationX, event.mTranslationY);
    }

    /**
     * Events are ignored unless the view is both attached and visible to the user.
     */
    private void transformHotzonesIfAllowed(float scale, float translationX, float translationY) {
        if (isViewAttached() && getView().isVisibleToUser())
            getView().transformHotzonesContainer(scale, translationX, translationY);
    }

    @Subscribe
    public void onReaderPageClicked(ReaderPageClickedEvent event) {
        if (isViewAttached() && getView().isVisibleToUser())
            handleReaderPageClicked(event.mX, event.mY);
    }

    /**
     * Synchronized so the list is not rebuilt while it is scanned.
     */
    private synchronized void handleReaderPageClicked(int x, int y) {
        final HotzonesContainerView view = getView();
        // Negative translations count as zero. Example: a click at x = 500 is tested at 500 with
        // translation -40, and at 470 with translation 30.
        final float adaptedTranslationX = getAdaptedTranslation(view.getTranslationX());
        final float adaptedTranslationY = getAdaptedTranslation(view.getTranslationY());
        boolean isHotzoneClicked = false;
        // Scans from the end so hotzones added later win over earlier overlapping ones; only the
        // first match posts a click event.
        for (int i = mHotzones.size() - 1; i >= 0; i--) {
            final Hotzone hotzone = mHotzones.get(i);
            // A video hotzone without an icon is passed over while a video view is showing, and
            // the scan continues with earlier hotzones.
            if (hotzone.contains((int) (x - adaptedTranslationX), (int) (y - adaptedTranslationY))
                    && !isVisibleVideoHotzone(hotzone, view)) {
                isHotzoneClicked = true;
                EventBusProvider.getInstance().post(new HotzoneClickedEvent(hotzone));
                break;
            }
        }
        // Highlighting happens only when nothing was hit and both the user preference and the
        // branding flag are enabled; then HotzonesMissedEvent is also posted.
        if (shouldShowHotzones(isHotzoneClicked)) {
            view.handleShowHotzones();
            EventBusProvider.getInstance().post(new HotzonesMissedEvent());
        }
    }

    private float getAdaptedTranslation(float translation) {
        return translation < 0 ? 0 : translation;
    }

    private boolean isVisibleVideoHotzone(Hotzone hotzone, HotzonesContainerView view) {
        return hotzone.getType() == WidgetType.VIDEO &&
                !hotzone.hasIcon() &&
                view.isVideoViewVisible();
    }

    private boolean shouldShowHotzones(boolean isHotzoneClicked) {
        return !isHotzoneClicked &&
                PreferencesHelper.isHotzonesHighlightedEnabled() &&
                Branding.getBoolean("reader_hotzone_highlighting_enabled");
    }

    @Subscribe
    public void onToggleVideoView(ToggleVideoViewEvent event) {
        if (isViewAttached() && getView().isVisibleToUser()) {
            toggleVideoView(event.mWidgetId, event.mVideoPath);
        }
    }

    private void toggleVideoView(long widgetId, String videoPath) {
        final HotzonesContainerView view = getView();
        // While any video view is visible, every video view is removed regardless of widgetId and
        // pause icons revert to play; otherwise the requested video is shown and its icon set to
        // pause.
        if (view.isVideoViewVisible()) {
            view.removeAllVideoViews();
            view.changePauseWidgetIconsToPlay();
        } else {
            view.tryShowVideoView(widgetId, videoPath);
            view.trySetWidgetIcon(widgetId, R.string.icon_widget_pause);
        }
    }

    @Subscribe
    public void onSetWidgetIcon(SetWidgetIconEvent event) {
        if (isViewAttached() && getView().isVisibleToUser())
            getView().trySetWidgetIcon(event.mWidgetId, event.mIconResId);
    }

    @Subscribe
    public void onSetWidgetIconInProgress(SetWidgetIconInProgressEvent event) {
        if (isViewAttached() && getView().isVisibleToUser())
            getView().trySetWidgetIconInProgress(event.mWidgetId);
    }

    @Subscribe
    public void onPageSelected(PageSelectedEvent event) {
        // Unlike the other handlers, this needs only an attached view, not a visible one; the
        // sonar animation starts after a 300 delay.
        if (isViewAttached())
            getView().animateWidgetIconSonarsWithDelay(300);
    }

    @Subscribe
    public void onAnimateHotzone(AnimateSearchHotzoneEvent event) {
        if (isViewAttached())
            getView().animateSearchHotzone(event.mWidgetId);
    }

    @Subscribe
    public void onRefreshHotzones(RefreshHotzonesEvent event) {
        // Reloads with the current ids and dimensions; the rebuild clears the old hotzones first.
        loadHotzonesAsync();
    }

    /**
     * Written on a background thread and read on click handling; access goes through synchronized
     * methods.
     */
    private List<Hotzone> mHotzones = new ArrayList<Hotzone>();
    /**
     * Zero means unset; isSinglePageHotzone relies on the spread ids staying zero for a single
     * page.
     */
    private long mSinglePageId;
    private long mLeftPageId;
    private long mRightPageId;
    /**
     * Both are read on the background thread while hotzones are built, and again when offsets are
     * set.
     */
    private Dimension mScreenDimension;
    private Dimension mPageDimension;

}
