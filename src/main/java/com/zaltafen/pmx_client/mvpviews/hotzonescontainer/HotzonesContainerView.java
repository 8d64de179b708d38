package com.zaltafen.pmx_client.mvpviews.hotzonescontainer;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.models.edition.Hotzone;

import java.util.List;

/**
 * Layer over a reader page that shows its hotzones, widget icons and video views, and follows the
 * page's zoom and pan.
 */
public interface HotzonesContainerView extends MvpView {

    void addHotzones(List<Hotzone> hotzones);

    /**
     * The offsets are measured from the right and bottom edges.
     */
    void transformHotzonesContainer(float zoomLevel, float leftOffsetFromRight, float topOffsetFromBottom);

    void setLeftOffset(float leftOffset);

    void setTopOffset(float topOffset);

    void handleShowHotzones();

    boolean isVisibleToUser();

    /**
     * These match android.view.View's getters, so a View subclass satisfies them without extra
     * code.
     */
    float getTranslationX();

    float getTranslationY();

    boolean isVideoViewVisible();

    /**
     * "try" means the call can do nothing, for instance when the widget's view is not found.
     */
    void tryShowVideoView(long widgetId, String videoPath);

    void removeAllVideoViews();

    void trySetWidgetIcon(long widgetId, int iconId);

    void trySetWidgetIconInProgress(long widgetId);

    void changePauseWidgetIconsToPlay();

    void animateWidgetIconSonarsWithDelay(int startDelay);

    void animateSearchHotzone(long widgetId);
}
