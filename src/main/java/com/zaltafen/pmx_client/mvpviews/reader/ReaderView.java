/*
 * Lists the calls a presenter can make on the reader screen. Most visual changes come as show/hide
 * or animate in/out pairs, and the pager is driven by index. Other screens are opened mostly by
 * ids, keys or URLs; only Cover, Widget and Place objects are handed over whole.
 */
package com.zaltafen.pmx_client.mvpviews.reader;

import android.content.DialogInterface;
import android.widget.CompoundButton;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.Place;
import com.zaltafen.pmx_client.utils.PermissionHelper;

import java.util.List;

/**
 * The reader screen: the page pager, the pull-down bar, bookmark indicator, payment button and
 * download progress, plus the screens the reader launches.
 */
public interface ReaderView extends MvpView {

    boolean isOnPauseCalled();

    // Pager

    void setPagingEnabled(boolean enabled);

    /**
     * The two offsets are the pager's scroll position, once as a fraction of a page and once in
     * pixels.
     */
    void handlePagingEnabled(float positionOffset, float positionOffsetPixels);

    void hideProgressContainer();

    /**
     * The flag tells whether the pages are PDF files.
     */
    void setUpViewPagerAdapter(boolean isPdf);

    void setCoverToViewPagerAdapter(Cover cover);

    void showPages(List<Page> pageList);

    /**
     * Jumps straight to the position, whereas animateToViewPagerPosition scrolls there.
     */
    void setViewPagerPosition(int position);

    void animateToViewPagerPosition(int position);

    void animateViewPagerToLastItem();

    int getViewPagerPosition();

    // Edition state

    void showEditionIsPreview();

    void showEditionIsFullVersion();

    void hideJumpToPaymentPageButton();

    void showJumpToPaymentPageButton();

    void animateJumpToPaymentButtonIn();

    void animateJumpToPaymentButtonOut();

    void setDownloadProgressBarMaxValue(int maxValue);

    void updateDownloadProgressBar(int value);

    void hideDownloadProgressBar();

    // Pull-down layout and bookmarks

    void initPullDownLayoutPosition();

    void updatePullDownPageNumber(int pageNumber);

    void setPullDownEditionTitle(String title);

    void animatePullDownLayoutInWithDelay(int delay);

    void animatePullDownLayoutOut();

    boolean isPullDownLayoutVisible();

    void handleBookmarkAdded();

    void markPageAsBookmarked();

    void handleBookmarkDeleted();

    void markPageAsNotBookmarked();

    void animateBookmarkIndicatorIn();

    void animateBookmarkIndicatorOut();

    // Launching other screens

    void launchArticleActivity(long articlePageId, String interactionKey);

    /**
     * Same as the overload above, but names the article page by a string key instead of a numeric
     * id.
     */
    void launchArticleActivity(String articlePageKey, String interactionKey);

    void launchImageGalleryActivity(long interactionId);

    void launchImageClippingActivity(long interactionId);

    void launchWidgetActivity(long interactionId);

    void launchExternalBrowser(String url);

    void launchWebViewActivity(long interactionId);

    void launchMailActivity(String toEmailAddress);

    void launchSettingsActivity();

    /**
     * Opens a further reader for the given cover at a page index and expects a result back.
     */
    void launchReaderActivityOnPageForResult(Cover cover, int pageIndex);

    void launchMediaPlayer(Widget widget);

    void launchLockScreenActivity();

    void startLocationObserverService(Place place);

    /**
     * The caller supplies both the OK button listener and the check box listener.
     */
    void showStorageLimitReachedDialog(DialogInterface.OnClickListener onOkClickListener,
                                       CompoundButton.OnCheckedChangeListener onCheckedChangeListener);

    // Permissions, messages, closing

    void checkExternalStoragePermission(PermissionHelper.Listener listener);

    /**
     * Answers at once, whereas checkExternalStoragePermission reports through its listener.
     */
    boolean isWriteExternalStoragePermissionGranted();

    void toastLong(int toastMessageResId, Object... formatArgs);

    void showProgressDialog();

    void dismissProgressDialog();

    void finishView();
}
