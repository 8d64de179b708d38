/*
 * Callers read the view's state through the boolean queries (visible to the user, hotzones
 * container added, storage permission granted) and change it through show, hide and animate calls.
 * A single page is addressed by one page id and a spread by a left and a right id.
 */
package com.zaltafen.pmx_client.mvpviews.basepage;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.utils.Dimension;

/**
 * View of one reader page (single or double): placeholder, download button, progress and
 * no-internet views, and the hotzones container.
 */
public interface BasePageView extends MvpView {

    void addSinglePageHotzonesContainer(long pageId, Dimension dimension);

    void addDoublePageHotzonesContainer(long leftPageId, long rightPageId, Dimension dimension);

    void handleRemoveAllVideoViews();

    boolean isVisibleToUser();

    boolean isHotzonesContainerAdded();

    void setPlaceHolderImage(String... pageImagePaths);

    void showDownloadPageButtonLayout();

    void hideDownloadPageButtonLayout();

    void showDownloadProgressView();

    void hideDownloadProgressView();

    void animateProgressViewIn();

    void animateDownloadPageButtonLayoutOut();

    void setHintTextColor(int color);

    void showNoInternetHint();

    void hideNoInternetHint();

    boolean isWriteExternalStoragePermissionGranted();

    /**
     * Takes a string resource id and its format arguments instead of a finished string.
     */
    void toastLong(int resId, Object... formatArgs);
}
