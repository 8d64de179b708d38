/*
 * Runs the page reader screen as the view half of a model-view-presenter pair: ReaderPresenter
 * decides what to show, and this fragment turns those decisions into view pager, overlay and
 * activity changes. Intent extras are read in onCreate into fields that createPresenter hands to
 * the presenter. A PDF or JPG adapter is chosen at runtime, and its page sizes drive both the
 * bookmark indicator position and the check that switches pager swiping on or off. Swipe and touch
 * gestures from the pager slide a pull-down bar in and out. When a scroll settles, the current
 * position goes back to the presenter.
 */
package com.zaltafen.pmx_client.mvpviews.reader;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.JPGReaderViewPagerAdapter;
import com.zaltafen.pmx_client.adapters.PDFReaderViewPagerAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseReaderViewPagerAdapter;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.MovementGestureListener;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.Place;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBaseFragment;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.Dimension;
import com.zaltafen.pmx_client.utils.PermissionHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ServiceLauncher;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.views.DownloadProgressBar;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.pmx_client.views.PmxBookmarkIndicator;
import com.zaltafen.pmx_client.views.PmxViewPager;
import com.zaltafen.pmx_client.views.viewpagertransformer.ReaderViewPagerTransformer;

import java.util.List;

/**
 * Plays three roles: it is the ReaderView the presenter drives, the page change listener of the
 * pager, and the gesture listener that PmxViewPager reports swipes and touches to.
 */
public class ReaderFragment extends MvpPmxBaseFragment<ReaderView, ReaderPresenter>
        implements ReaderView, ViewPager.OnPageChangeListener, MovementGestureListener {

    private static final String LOG_TAG = "ReaderFragment";

    /**
     * Root of the inflated layout; every view lookup in this fragment goes through it, so it must
     * be set before any init method runs.
     */
    private View mLayout;
    /**
     * Screen size in pixels, used for the pager offset arithmetic and the fit-to-screen page
     * scale.
     */
    private DisplayMetrics mDisplayMetrics;
    private PermissionHelper mPermissionHelper;

    private PmxViewPager mViewPager;
    /**
     * Null until setUpViewPagerAdapter runs, so methods that use the adapter depend on the
     * presenter calling that first.
     */
    private BaseReaderViewPagerAdapter mViewPagerAdapter;
    private ReaderViewPagerTransformer mViewPagerTransformer;
    private PmxBookmarkIndicator mBookmarkIndicator;
    private View mJumpToPaymentButton;

    private View mPullDownLayout;
    private TextView mPullDownEditionTitle;
    private TextView mPullDownPageNumberText;
    private IconView mPullDownBookmarkButton;

    private DownloadProgressBar mDownloadProgressBar;

    /**
     * Filled from the intent extras in initIntentExtras and only read by createPresenter, so the
     * presenter gets whatever these hold at the moment it is created.
     */
    private int mRequestCode;
    private int mPageIndex;
    private long mPageId;
    private String mCoverAsString;
    private String mSearchResultAsString;

    /**
     * True from onPause until the next onResume, letting the presenter ask through isOnPauseCalled
     * whether the screen is in the background.
     */
    private boolean mIsOnPauseCalled;
    /**
     * Stays false through the first onResume, so the page-shown log fires only on later resumes.
     */
    private boolean mDidResumeBefore;

    @Override
    public ReaderPresenter createPresenter() {
        return new ReaderPresenter(
                mRequestCode, mPageIndex, mPageId, mCoverAsString, mSearchResultAsString);
    }

    /**
     * Lifecycle
     */

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Extras are read first because they are what createPresenter passes on.
        initIntentExtras();
        initDisplayMetrics();
        initPermissionHelper();
    }

    private void initIntentExtras() {
        // With no extras bundle at all, every field keeps its Java default, so page index and page
        // id are 0 rather than the -1 used below for a missing key.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            mRequestCode = bundle.getInt("intent_key_request_code");

            mPageIndex = bundle.getInt("intent_key_page_index", -1);
            mPageId = bundle.getLong("intent_key_page_id", -1);

            mCoverAsString = bundle.getString("intent_key_cover");

            mSearchResultAsString = bundle.getString("intent_key_search_result");
            bundle.remove("intent_key_search_result");
        }
    }

    private void initDisplayMetrics() {
        mDisplayMetrics = getResources().getDisplayMetrics();
    }

    private void initPermissionHelper() {
        // Request code 3 identifies this helper's storage permission request; results reach it
        // through onRequestPermissionsResult below.
        mPermissionHelper = new PermissionHelper.Builder(this)
                .setRequestCode(3)
                .setExplanationDialogTitleResId(R.string.alert_dialog_storage_permission_title)
                .setExplanationDialogMessageResId(R.string.alert_dialog_storage_permission_message)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        mLayout = inflater.inflate(R.layout.reader_fragment, null);
        // The init steps all look views up in mLayout, so they can only run after inflation.
        initViews();
        return mLayout;
    }

    private void initViews() {
        initBackgroundColor();
        // The pager has to come before the bookmark indicator and payment button, because those
        // two hand their views to the transformer created in initViewPager.
        initViewPager();
        initBookmarkIndicator();
        initJumpToPaymentButton();
        initPullDownViews();
        initDownloadProgressBar();
    }

    private void initBackgroundColor() {
        mLayout.findViewById(R.id.reader_fragment_layout)
                .setBackgroundColor(PreferencesHelper.getReaderBackgroundColor());
    }

    private void initViewPager() {
        mViewPager = (PmxViewPager) mLayout.findViewById(R.id.reader_fragment_view_pager);
        mViewPagerTransformer = new ReaderViewPagerTransformer();
        // The transformer also receives the bookmark indicator and payment button, so page
        // scrolling can move them along with the pages.
        mViewPager.setPageTransformer(false, mViewPagerTransformer);
        // Settled scrolls come back to onPageScrollStateChanged, and swipes and touch downs to
        // onSwipedDown and onDown.
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setMovementGestureListener(this);
    }

    private void initBookmarkIndicator() {
        mBookmarkIndicator = (PmxBookmarkIndicator) mLayout.findViewById(R.id.reader_fragment_bookmark_indicator);
        mViewPagerTransformer.setBookmarkIndicator(mBookmarkIndicator);
    }

    private void initJumpToPaymentButton() {
        mJumpToPaymentButton = mLayout.findViewById(R.id.reader_fragment_jump_to_payment_page_button);
        mViewPagerTransformer.setJumpToPaymentButton(mJumpToPaymentButton);
    }

    private void initPullDownViews() {
        initPullDownLayout();
        initPullDownTitle();
        initPullDownPageNumber();
        initPullDownBookmarkButton();
    }

    private void initPullDownLayout() {
        mPullDownLayout = mLayout.findViewById(R.id.reader_fragment_pulldown_layout);
    }

    private void initPullDownTitle() {
        mPullDownEditionTitle = (TextView) mLayout.findViewById(R.id.reader_fragment_pulldown_edition_title);
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        // The limit is in raw pixels, not density units: on a screen 1080 pixels wide the title
        // can take at most 904.
        mPullDownEditionTitle.setMaxWidth(widthPixels - 176);
    }

    private void initPullDownPageNumber() {
        mPullDownPageNumberText = (TextView) mLayout.findViewById(R.id.reader_fragment_pulldown_page_number);
    }

    private void initPullDownBookmarkButton() {
        mPullDownBookmarkButton = (IconView) mLayout.findViewById(R.id.reader_fragment_pulldown_bookmark_button);
        // The bookmark button is shown or hidden by the bookmarks_enabled branding flag; it is
        // still updated when hidden.
        int visibility = Branding.getVisibilityForBoolean("bookmarks_enabled");
        mPullDownBookmarkButton.setVisibility(visibility);
    }

    private void initDownloadProgressBar() {
        mDownloadProgressBar = (DownloadProgressBar) mLayout.findViewById(R.id.reader_fragment_download_progress_bar);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // The presenter decides on each restart whether to put the lock screen in front of the
        // reader.
        presenter.handleShowLockScreenViewIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here pairs with unregistration in onStop, so the presenter stays on the
        // event bus while the fragment is only paused.
        presenter.tryRegisterEventBus();
        // Runs before mDidResumeBefore is set, so the first resume logs nothing and each later
        // resume logs the current page again.
        handleLogFlurryReaderShowPage();
        mIsOnPauseCalled = false;
        mDidResumeBefore = true;
    }

    private void handleLogFlurryReaderShowPage() {
        if (mDidResumeBefore) {
            presenter.handleLogFlurryAtPageSelected();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsOnPauseCalled = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.tryUnregisterEventBus();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

    }

    // Called by ReaderContainerActivity: support-v4 19.1.0 fragments get no permission results.
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Forwards to the helper built in initPermissionHelper, which matches the result against
        // its own request code 3.
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode ,resultCode, data);
        // 2001 is the request code used by launchReaderActivityOnPageForResult; any result code
        // other than 100 from that reader restarts the edition download.
        if (requestCode == 2001 && resultCode != 100) {
            presenter.handleStartEditionDownload(this);
        }
    }

    /**
     * View
     */

    @Override
    public boolean isOnPauseCalled() {
        return mIsOnPauseCalled;
    }

    @Override
    public void setPagingEnabled(boolean enabled) {
        // Paging is only toggled for the PDF adapter; with the JPG adapter the pager is left as it
        // is.
        if (isPDFReader()) {
            mViewPager.setPagingEnabled(enabled);
        }
    }

    private boolean isPDFReader() {
        return mViewPagerAdapter instanceof PDFReaderViewPagerAdapter;
    }

    @Override
    public void hideProgressContainer() {
        mLayout.findViewById(R.id.reader_fragment_progress_container).setVisibility(View.GONE);
    }

    @Override
    public void setUpViewPagerAdapter(boolean isPdf) {
        // Chooses the adapter type once the presenter knows the file format. showPages, setCover,
        // the preview flag and the page dimension lookups all need it to exist.
        mViewPagerAdapter = isPdf ?
                new PDFReaderViewPagerAdapter(getActivity(), getChildFragmentManager()) :
                new JPGReaderViewPagerAdapter(getActivity(), getChildFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);
    }

    @Override
    public void showEditionIsPreview() {
        mViewPagerAdapter.setIsPreviewEdition(true);
        mJumpToPaymentButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showEditionIsFullVersion() {
        mViewPagerAdapter.setIsPreviewEdition(false);
        hideJumpToPaymentPageButton();
    }

    @Override
    public void showPages(List<Page> pageList) {
        mViewPagerAdapter.setPages(pageList);
    }

    @Override
    public void setViewPagerPosition(int position) {
        // Jumps without the scroll animation; animateToViewPagerPosition below is the animated
        // form.
        mViewPager.setCurrentItem(position, false);
    }

    @Override
    public void animateToViewPagerPosition(int position) {
        mViewPager.setCurrentItem(position, true);
    }

    @Override
    public void initPullDownLayoutPosition() {
        // The bar's height is zero until layout finishes, so the translation waits for it.
        // Shifting it up by its full height hides it above the top edge, the state
        // isPullDownLayoutVisible treats as hidden.
        UiUtils.waitForLayoutPrepared(mPullDownLayout, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View layout) {
                mPullDownLayout.setTranslationY(-layout.getHeight());
            }
        });
    }

    @Override
    public void hideJumpToPaymentPageButton() {
        mJumpToPaymentButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showJumpToPaymentPageButton() {
        mJumpToPaymentButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void launchArticleActivity(long articlePageId, String interactionKey) {
        ActivityLauncher.launchArticleActivity(mContext, articlePageId, interactionKey);
    }

    @Override
    public void launchArticleActivity(String articlePageKey, String interactionKey) {
        ActivityLauncher.launchArticleActivity(mContext, articlePageKey, interactionKey);
    }

    @Override
    public void launchImageGalleryActivity(long interactionId) {
        ActivityLauncher.launchImageGalleryActivity(mContext, interactionId);
    }

    @Override
    public void launchImageClippingActivity(long interactionId) {
        ActivityLauncher.launchImageClippingActivity(mContext, interactionId);
    }

    @Override
    public void launchWidgetActivity(long interactionId) {
        ActivityLauncher.launchWidgetActivity(mContext, interactionId);
    }

    @Override
    public void launchExternalBrowser(String url) {
        ActivityLauncher.launchExternalBrowser(mContext, url);
    }

    @Override
    public void launchWebViewActivity(long interactionId) {
        ActivityLauncher.launchWebViewActivity(mContext, interactionId);
    }

    @Override
    public void launchMailActivity(String toEmailAddress) {
        ActivityLauncher.launchMailActivity(mContext, toEmailAddress);
    }

    @Override
    public void launchSettingsActivity() {
        ActivityLauncher.launchSettingsDialog(mContext);
    }

    @Override
    public void launchReaderActivityOnPageForResult(Cover cover, int pageIndex) {
        // Passes one less than the given index, so 5 becomes 4, together with request code 2001,
        // which onActivityResult checks when the launched reader returns.
        ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(), cover, pageIndex - 1, 2001);
    }

    @Override
    public void launchMediaPlayer(Widget widget) {
        // Any exception while starting playback is logged and shown as a corrupt widget toast
        // instead of reaching the caller.
        try {
            ActivityLauncher.launchMediaPlayer(mContext, widget);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: launchMediaPlayer :: ", e);
            toastLong(R.string.toast_error_widget_is_corrupt);
        }
    }

    @Override
    public void launchLockScreenActivity() {
        ActivityLauncher.launchLockScreenActivity(mContext);
    }

    @Override
    public void startLocationObserverService(Place place) {
        ServiceLauncher.startLocationObserverService(mContext, place);
    }

    @Override
    public void showStorageLimitReachedDialog(DialogInterface.OnClickListener onOkClickListener, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        DialogHelper.showDialogWithCheckBox(mContext,
                R.string.alert_dialog_should_delete_edition_title,
                R.string.alert_dialog_should_delete_edition_message,
                R.string.ok,
                R.string.go_to_settings,
                R.string.dont_show_dialog_again,
                onOkClickListener,
                onCheckedChangeListener);
    }

    @Override
    public void updatePullDownPageNumber(int pageNumber) {
        // The page string resource is formatted with the number as its argument.
        mPullDownPageNumberText.setText(mContext.getString(R.string.page, pageNumber));
    }

    @Override
    public void setPullDownEditionTitle(String title) {
        mPullDownEditionTitle.setText(title);
    }

    @Override
    public void handleBookmarkAdded() {
        // Differs from markPageAsBookmarked only by the toast, so the presenter can mark a page
        // silently, for example when it is shown again.
        markPageAsBookmarked();
        toastLong(R.string.toast_bookmarks_added);
    }

    @Override
    public void markPageAsBookmarked() {
        mPullDownBookmarkButton.setIcon(R.string.icon_bookmark_filled);
        // The indicator is placed on the current page's size before it animates in; if the adapter
        // has no size for that page, the last position is kept.
        trySetBookmarkIndicatorPosition(mViewPager.getCurrentItem());
        mBookmarkIndicator.animateInIfAllowed();
    }

    @Override
    public void handleBookmarkDeleted() {
        markPageAsNotBookmarked();
        toastLong(R.string.toast_bookmark_deleted);
    }


    @Override
    public void markPageAsNotBookmarked() {
        mPullDownBookmarkButton.setIcon(R.string.icon_bookmark);
        mBookmarkIndicator.animateOut();
    }

    @Override
    public void animateBookmarkIndicatorIn() {
        mBookmarkIndicator.animateInIfAllowed();
    }

    @Override
    public void animateBookmarkIndicatorOut() {
        mBookmarkIndicator.animateOut();
    }

    @Override
    public void animateJumpToPaymentButtonIn() {
        // Slides the button back to its laid-out place over 150 ms.
        mJumpToPaymentButton.animate()
                .setDuration(150L)
                .translationY(0.0F);
    }

    @Override
    public void animateJumpToPaymentButtonOut() {
        mJumpToPaymentButton.animate()
                .setDuration(150L)
                .translationY(-(mJumpToPaymentButton.getY() + mJumpToPaymentButton.getHeight()));
    }

    @Override
    public void animatePullDownLayoutInWithDelay(int delay) {
        // The delay lets the presenter bring the bar in after something else has finished;
        // onSwipedDown uses a delay of 0.
        mPullDownLayout.animate()
                .translationY(0.0F)
                .setDuration(300L)
                .setStartDelay(delay);
    }

    @Override
    public void animatePullDownLayoutOut() {
        // Slides back to the same hidden offset set in initPullDownLayoutPosition.
        mPullDownLayout.animate()
                .translationY(-mPullDownLayout.getHeight())
                .setDuration(300L);
    }

    @Override
    public void animateViewPagerToLastItem() {
        if (mViewPager != null && mViewPagerAdapter != null) {
            // ViewPager clamps an item past the end to the last index, so passing the page count
            // lands on the last page.
            mViewPager.setCurrentItem(mViewPagerAdapter.getCount());
        }
    }

    @Override
    public boolean isPullDownLayoutVisible() {
        // Any translation above the hidden offset counts as visible, including a half-finished
        // slide: with height 120, -60 is visible and -120 is not.
        return mPullDownLayout.getTranslationY() > -mPullDownLayout.getHeight();
    }

    @Override
    public void setCoverToViewPagerAdapter(Cover cover) {
        mViewPagerAdapter.setCover(cover);
    }

    @Override
    public void setDownloadProgressBarMaxValue(int maxValue) {
        mDownloadProgressBar.setMax(maxValue);
    }

    @Override
    public void updateDownloadProgressBar(int value) {
        // Each progress update shows the bar again, so one hidden by hideDownloadProgressBar
        // reappears on the next update.
        mDownloadProgressBar.setVisibility(View.VISIBLE);
        mDownloadProgressBar.animateProgress(value);
    }

    @Override
    public void hideDownloadProgressBar() {
        mDownloadProgressBar.hide();
    }

    @Override
    public int getViewPagerPosition() {
        return mViewPager.getCurrentItem();
    }

    @Override
    public void handlePagingEnabled(float positionOffset, float positionOffsetPixels) {
        // Swiping stays on only while the page sits exactly at rest or at its settled right-side
        // offset. Any other fractional offset turns it off, which keeps swipes for the zoomed page
        // rather than the pager. Both comparisons are exact float equality.
        if (positionOffsetPixels == 0 || isSettledOnRightSide(positionOffset, positionOffsetPixels)) {
            setPagingEnabled(true);
        } else {
            setPagingEnabled(false);
        }
    }

    @Override
    public void checkExternalStoragePermission(PermissionHelper.Listener listener) {
        // Uses the permission helper set up in onCreate; the listener is told the outcome.
        mPermissionHelper.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", listener);
    }

    @Override
    public boolean isWriteExternalStoragePermissionGranted() {
        return mPermissionHelper.isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private boolean isSettledOnRightSide(float positionOffset, float positionOffsetPixels) {
        int initialOffset = tryCalcInitialPageOffset();
        // The offset a full-width page would have: width times one minus positionOffset, so 1080
        // wide at 0.25 gives 810.
        int pureOffset = (int) (-mDisplayMetrics.widthPixels * (positionOffset - 1));

        // A zero gap means the page fills the screen width, or its size was not found, so the
        // plain offset applies.
        if (initialOffset == 0)
            return positionOffsetPixels == pureOffset;

        // Adds positionOffset times the side gap plus one: width 1080, gap 200 and offset 0.5 give
        // 540 + 100.5, truncated to 640.
        int offset = (int) (-mDisplayMetrics.widthPixels * (positionOffset - 1)
                + positionOffset * (initialOffset + 1));
        return positionOffsetPixels == offset;
    }

    private int tryCalcInitialPageOffset() {
        try {
            return calcInitialPageOffset();
        } catch (PageNotFoundException e) {
            // A page with no known size is treated as filling the width, giving a gap of 0.
            return 0;
        }
    }

    private int calcInitialPageOffset() throws PageNotFoundException {
        Dimension dimension = mViewPagerAdapter.getPageDimension(mViewPager.getCurrentItem());
        float scale = calcInitialPageScale(dimension);
        // The horizontal space left beside the page once it is fitted to the screen. A 1080x1920
        // screen and an 800x1600 page give scales 1.35 and 1.2, so 1.2 is used, the page is 960
        // wide and the gap is 120.
        return (int) (mDisplayMetrics.widthPixels - (scale * dimension.mWidth));
    }

    private float calcInitialPageScale(Dimension dimension) {
        float scaleWidth = (float) mDisplayMetrics.widthPixels / dimension.mWidth;
        float scaleHeight = (float) mDisplayMetrics.heightPixels / dimension.mHeight;
        // The smaller scale keeps the whole page on screen in both directions.
        return scaleWidth > scaleHeight ? scaleHeight : scaleWidth;
    }

    @Override
    public void toastLong(int toastMessageResId, Object... formatArgs) {
        // This method and the two below only call the base fragment, to expose its toast and
        // progress dialog helpers through ReaderView.
        super.toastLong(toastMessageResId, formatArgs);
    }

    @Override
    public void showProgressDialog() {
        super.showProgressDialog();
    }

    @Override
    public void dismissProgressDialog() {
        super.dismissProgressDialog();
    }

    @Override
    public void finishView() {
        // After the fragment is detached getActivity returns null, so there may be nothing to
        // finish.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Listener
     */

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Left empty: the presenter hears of the current page only from onPageScrollStateChanged, once
     * scrolling has come to rest.
     */
    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int scrollingState) {
        // Only an idle state is acted on, so a swipe reports one position after it settles instead
        // of one for every frame.
        if (scrollingState == ViewPager.SCROLL_STATE_IDLE) {
            int position = mViewPager.getCurrentItem();
            presenter.handlePageSelectedAtPosition(position);
            // The bookmark indicator is moved onto the size of the page now shown.
            trySetBookmarkIndicatorPosition(position);
        }
    }

    /**
     * Pages without a known size leave the indicator where it was.
     */
    private void trySetBookmarkIndicatorPosition(int position) {
        try {
            setBookmarkIndicatorPosition(position);
        } catch (PageNotFoundException e) {
            // ignored
        }
    }

    private void setBookmarkIndicatorPosition(int position) throws PageNotFoundException {
        Dimension dimension = mViewPagerAdapter.getPageDimension(position);
        // The indicator places itself from the page's width and height as the adapter reports
        // them.
        mBookmarkIndicator.setPosition(dimension.mWidth, dimension.mHeight);
    }

    @Override
    public void onSwipedDown() {
        // A downward swipe brings the bar in at once and has the presenter log that it was shown.
        animatePullDownLayoutIn();
        presenter.logFlurryShowPullDownLayout();
    }

    private void animatePullDownLayoutIn() {
        animatePullDownLayoutInWithDelay(0);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Every touch down hides the pull-down bar, so the next touch on the page closes it.
        animatePullDownLayoutOut();
        return false;
    }

    /**
     * Swiping up does nothing here; the bar is hidden by onDown instead.
     */
    @Override
    public void onSwipedUp() {

    }

}
