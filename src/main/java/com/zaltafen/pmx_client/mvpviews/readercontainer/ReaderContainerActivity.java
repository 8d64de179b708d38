/*
 * Runs the full-screen magazine reader. The reader fragment fills the main content, and a
 * navigation panel slides in from the right. That panel opens only through buttons, because
 * swiping on the content is turned off. Taps from the layout and the toolbar reach the public
 * onClick methods, which mostly post events on the shared event bus for the fragments and ask the
 * presenter to log analytics. Purchase, sharing and shop actions go through the presenter, which
 * holds the cover parsed from the launch intent. Activity results and permission results are
 * passed on to the child fragments, and the panel's open state survives recreation through a
 * shared state helper.
 */
package com.zaltafen.pmx_client.mvpviews.readercontainer;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.HelpReaderActivity;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBaseFragment;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBaseSlidingActivity;
import com.zaltafen.pmx_client.mvpviews.reader.ReaderFragment;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FacebookShareHelper;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.PermissionHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.GoogleInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.viasms.SMSInAppBillingHelper;
import com.zaltafen.pmx_client.utils.ottoevents.DownloadCurrentPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.JumpToPaymentPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarBookmarksEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarImageGalleryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarPagesEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSearchEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSharingEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OpenReaderNavigationEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PressedBackEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationSpecialInterestItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToggleBookmarkEvent;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ReaderContainerActivity extends MvpPmxBaseSlidingActivity<ReaderContainerView, ReaderContainerPresenter> implements ReaderContainerView, SlidingMenu.OnCloseListener {

    // Constants
    public static final String INTENT_KEY_PAGE_ID = "intent_key_page_id";
    public static final String INTENT_KEY_PAGE_INDEX = "intent_key_page_index";
    public static final String INTENT_KEY_EDITION_ID = "intent_key_edition_id";
    public static final String INTENT_KEY_REQUEST_CODE = "intent_key_request_code";
    /**
     * This is the only extra read here: a cover serialized as JSON, handed to the presenter in
     * initIntentExtras.
     */
    public static final String INTENT_KEY_COVER = "intent_key_cover";
    public static final String INTENT_KEY_SEARCH_RESULT = "intent_key_search_result";
    /**
     * A reader started from here with this request code can return RESULT_FINISH_VIA_HOME (set by
     * onClickToolbarHome), which makes finishIfNeededByResult close this reader too, so a Home tap
     * unwinds the whole chain of readers.
     */
    public static final int REQUEST_CODE_OPEN_READER = 2001;
    public static final int RESULT_FINISH_VIA_HOME = 100;

    /**
     * The flag is stored in the InstanceStateHelper singleton, not in the saved Bundle:
     * onSaveInstanceState writes it and initSlidingMenu reads it.
     */
    public static final String STATE_KEY_IS_NAVIGATION_OPEN = "state_key_is_navigation_open";
    /**
     * This is in dp; getBehindOffset multiplies it by the screen density to get pixels.
     */
    public static final int SLIDING_MENU_WIDTH = 272;

    // Variables
    private SlidingMenu mSlidingMenu;
    /**
     * This is built in onCreate with request code 2 and guards the SEND_SMS permission needed for
     * the SMS purchase.
     */
    private PermissionHelper mPermissionHelper;

    @Override
    public ReaderContainerPresenter createPresenter() {
        return new ReaderContainerPresenter();
    }

//----------------------------------------------------------------------------------------------------------------------------------
// Lifecycle
//----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation and full-screen flags are set before setContentView so the first layout
        // already uses the reader's window setup.
        UiUtils.applyReaderScreenOrientation(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // hide status bar
        setContentView(R.layout.activity_reader_container_reader_fragment_placeholder);
        // Sets the content behind the sliding menu.
        setBehindContentView(R.layout.reader_fragment);

        // The order matters: the presenter must get its cover before onResume logs with it.
        // finish() inside initIntentExtras does not stop onCreate, so the permission helper and
        // menu are still set up.
        initIntentExtras();
        initPermissionHelper();
        initSlidingMenu();
    }

    private void initIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // Without extras there is no cover to show, so the reader closes at once.
        if (extras == null) {
            finish();
            return;
        }
        // A missing or unparsable cover string makes the presenter call finishView, which also
        // closes the activity.
        presenter.tryInitCover(extras.getString(INTENT_KEY_COVER));
    }

    private void initPermissionHelper() {
        mPermissionHelper = new PermissionHelper.Builder(this)
                .setRequestCode(2)
                .setExplanationDialogTitleResId(R.string.alert_dialog_sms_permission_title)
                .setExplanationDialogMessageResId(R.string.alert_dialog_sms_permission_message)
                .build();
    }

    private void initSlidingMenu() {
        mSlidingMenu = getSlidingMenu();
        mSlidingMenu.setBehindOffset(getBehindOffset());
        mSlidingMenu.setFadeDegree(0.35f); // The fading of the behind content.
        // RIGHT mode puts the navigation on the right edge. TOUCHMODE_NONE disables swiping on the
        // content, so the menu opens only through the toggle calls in this class.
        mSlidingMenu.setMode(SlidingMenu.RIGHT);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        mSlidingMenu.setMenu(R.layout.activity_reader_container_navigation_fragment_placeholder);
        mSlidingMenu.setOnCloseListener(this);

        // This runs last because the toggle needs the menu fully configured.
        postToggleNavigationIfNeeded();
    }

    // Calculates the width for the behind sliding menu.
    // If the width becomes negative then default to 50dp behind offset.
    public int getBehindOffset() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float desiredMenuWidth = SLIDING_MENU_WIDTH * metrics.density;
        // For example, at density 2 and 1080 px width the menu wants 544 px, leaving an offset of
        // 536 px. At 480 px width the result would be -64, so it falls back to 100 px.
        int behindOffset = (int) (metrics.widthPixels - desiredMenuWidth);
        if (behindOffset < 0) {
            behindOffset = (int) (50 * metrics.density);
        }
        return behindOffset;
    }

    // Reopens the navigation if it was open when the state was saved.
    private void postToggleNavigationIfNeeded() {
        if (InstanceStateHelper.getInstance().getBoolean(STATE_KEY_IS_NAVIGATION_OPEN)) {
            postToggleNavigation();
        }
    }

    private void postToggleNavigation() {
        // The toggle is posted to the menu's message queue so it runs after layout. It runs
        // without animation so a restored screen shows the menu already open.
        mSlidingMenu.post(new Runnable() {
            @Override
            public void run() {
                mSlidingMenu.toggle(false);
            }
        });
    }

    /**
     * The grip icon turns to 180 when the menu opens and back to 0 in onClose.
     */
    private void animateNavigationGripIconRotation(int rotation) {
        View imageView = findViewById(R.id.reader_fragment_navigation_grip_icon);
        imageView.animate().rotation(rotation);
    }

    /**
     * The event is posted before the toggle, so listeners learn the navigation is opening while it
     * animates in.
     */
    public void onClickOpenReaderNavigation(View v) {
        EventBusProvider.getInstance().post(new OpenReaderNavigationEvent());
        animateNavigationGripIconRotation(180);
        mSlidingMenu.toggle();
        presenter.logFlurryShowNavigation();
    }

    @Override
    public void onClose() {
        animateNavigationGripIconRotation(0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Fragments get no onRestart callback of their own, so it is forwarded here to every
        // MvpPmxBaseFragment.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof MvpPmxBaseFragment) {
                MvpPmxBaseFragment pmxBaseFragment = (MvpPmxBaseFragment) fragment;
                pmxBaseFragment.onRestart();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This registration is paired with the unregister call in onPause. The @Subscribe handler
        // below is meant to receive events only while the reader is in the foreground.
        tryRegisterEventBus();
        presenter.logFlurryOpenReader();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fragments see the result first, then billing handles it, and the finish check runs last
        // so the earlier handlers still run for a result that closes the reader.
        invokeOnActivityResultsInFragments(requestCode, resultCode, data);
        tryHandleGooglePurchaseIntentIfNeeded(requestCode, resultCode, data);
        finishIfNeededByResult(requestCode, resultCode);
    }

    // Call onActivityResult() on the fragments, instead of doing this in each fragment separately.
    private void invokeOnActivityResultsInFragments(int requestCode, int resultCode, Intent data) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            // Every fragment receives every result, so each fragment must check the request code
            // itself.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void tryHandleGooglePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent data) {
        try {
            handlePurchaseIntentIfNeeded(requestCode, resultCode, data);
        } catch (ApiNotInitializedException exception) {
            Toaster.toastLong(exception.getMessage());
        }
    }

    private void handlePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent data) throws ApiNotInitializedException {
        InAppBillingHelper inAppBillingHelper = InAppBillingHelper.getInstance();
        // Only the Google billing variant needs the purchase result. With any other
        // InAppBillingHelper this does nothing.
        if (inAppBillingHelper instanceof GoogleInAppBillingHelper) {
            GoogleInAppBillingHelper googleInAppBillingHelper = (GoogleInAppBillingHelper) inAppBillingHelper;
            googleInAppBillingHelper.handlePurchaseIntentIfNeeded(requestCode, resultCode, data);
        }
    }

    private void finishIfNeededByResult(int requestCode, int resultCode) {
        // Both the request code and the result code must match; any other result leaves the reader
        // open.
        if (requestCode != REQUEST_CODE_OPEN_READER || resultCode != RESULT_FINISH_VIA_HOME) {
            return;
        }

        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Logging the close event marks the end of a reading session started in onResume.
        tryUnregisterEventBus();
        presenter.logFlurryReaderClosed();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not close the activity directly. It becomes a
        // PressedBackEvent that the fragments decide how to handle.
        invokePressedBack();
    }

    private void invokePressedBack() {
        EventBusProvider.getInstance().post(new PressedBackEvent());
    }

    // Remembers whether the navigation menu is open.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the menu state is remembered; it is read back by postToggleNavigationIfNeeded.
        InstanceStateHelper.getInstance().putBoolean(STATE_KEY_IS_NAVIGATION_OPEN, mSlidingMenu.isMenuShowing());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The SMS permission helper gets the result first, then each ReaderFragment, since those
        // may have requested permissions of their own.
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReaderFragment) ((ReaderFragment) fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

//----------------------------------------------------------------------------------------------------------------------------------
// ReaderContainerView
//----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void launchHelpReaderActivity() {
        Intent intent = new Intent(this, HelpReaderActivity.class);
        startActivity(intent);
    }

    @Override
    public void showPurchaseEditionViaSMSDialog(Cover cover) {
        // The presenter calls this only after the SEND_SMS permission is granted (see
        // onClickPurchaseEditionViaSms).
        new SMSInAppBillingHelper(this).purchaseCoverIfNetwork(cover, this);
    }

    @Override
    public void finishView() {
        finish();
    }

//----------------------------------------------------------------------------------------------------------------------------------
// UI actions
//----------------------------------------------------------------------------------------------------------------------------------

    public void onClickJumpToPaymentButton(View view) {
        EventBusProvider.getInstance().post(new JumpToPaymentPageEvent());
        presenter.logFlurryShowPaymentPage("jumpToPaymentButton");
    }

    public void onClickToolbarPayment(View view) {
        // The navigation closes with animation first, so the payment page is visible when
        // JumpToPaymentPageEvent moves the reader there.
        mSlidingMenu.toggle(true);
        EventBusProvider.getInstance().post(new JumpToPaymentPageEvent());
        presenter.logFlurryShowPaymentPage("toolbarIcon");
    }

    public void onClickToolbarSearch(View view) {
        // A selected toolbar view means its panel is already showing, so a repeated tap posts
        // nothing and logs nothing. The same check guards the other toolbar buttons below.
        if (!view.isSelected()) {
            EventBusProvider.getInstance().post(new OnClickToolbarSearchEvent(view, presenter.getEditionId()));
            presenter.logFlurryShowSearch();
        }
    }

    public void onClickToolbarPages(View view) {
        if (!view.isSelected()) {
            EventBusProvider.getInstance().post(new OnClickToolbarPagesEvent(view, presenter.getEditionId()));
            presenter.logFlurryShowPages();
        }
    }

    public void onClickToolbarBookmarks(View view) {
        if (!view.isSelected()) {
            EventBusProvider.getInstance().post(new OnClickToolbarBookmarksEvent(view, presenter.getEditionId()));
            presenter.logFlurryShowBookmarks();
        }
    }

    public void onClickToolbarGallery(View view) {
        if (!view.isSelected()) {
            EventBusProvider.getInstance().post(new OnClickToolbarImageGalleryEvent(view, presenter.getEditionId()));
            presenter.logFlurryShowImageGallery();
        }
    }

    public void onClickToolbarSharing(View view) {
        if (!view.isSelected()) {
            EventBusProvider.getInstance().post(new OnClickToolbarSharingEvent(view, presenter.getEditionId()));
            presenter.logFlurryShowSharing();
        }
    }

    public void onClickToolbarHelp(View view) {
        startActivity(new Intent(this, HelpReaderActivity.class));
        presenter.logFlurryShowHelp();
    }

    public void onClickToolbarHome(View view) {
        // This result code tells a parent reader waiting on REQUEST_CODE_OPEN_READER to finish as
        // well.
        setResult(RESULT_FINISH_VIA_HOME);
        finish();
    }

    public void onClickShareAll(View view) {
        ActivityLauncher.launchEditionSharing(this, presenter.getEditionTitle());
        presenter.logFlurryShareAll();
    }

    public void onClickShareMail(View view) {
        ActivityLauncher.launchMailForEditionSharing(this, presenter.getEditionTitle());
        presenter.logFlurryShareMail();
    }

    public void onClickShareFacebook(View view) {
        try {
            new FacebookShareHelper().postOnFacebookWall(this, presenter.getEditionTitle());
            presenter.logFlurryShareFacebook();
        } catch (Exception exception) {
            Toaster.toastLong(R.string.toast_facebook_not_installed);
        }
    }

    public void onClickPurchaseEditionViaStore(View view) {
        presenter.purchaseEditionViaStore();
    }

    public void onClickPurchaseEditionViaSms(View view) {
        // Granting leads back through the presenter to showPurchaseEditionViaSMSDialog, which also
        // logs the tap; denial only shows a toast.
        mPermissionHelper.checkPermission(Manifest.permission.SEND_SMS, new PermissionHelper.Listener() {
            @Override
            public void onPermissionGranted() {
                presenter.showPurchaseEditionViaSMSDialog();
            }

            @Override
            public void onPermissionDenied() {
                Toaster.toastLong(R.string.toast_sms_permission_denied);
            }
        });
    }

    public void onClickShowStoreSubscriptions(View view) {
        ActivityLauncher.launchReaderSubscriptionsDialog(this);
    }

    public void onClickShopButton(View view) {
        presenter.tryHandleOnClickShopButton();
    }

    public void onClickVoucher(View view) {
        ActivityLauncher.launchVoucherDialog(this);
    }

    public void onClickLogin(View view) {
        ActivityLauncher.launchSigningDialog(this);
    }

    public void onClickExternalLogin(View view) {
        Utils.openInternalBrowser(this, Branding.getExternalRegistrationEndpointUrl());
    }

    public void onClickPullDownBack(View view) {
        // The pull-down back control acts like the hardware Back button.
        invokePressedBack();
    }

    public void onClickPageBookmarked(View view) {
        EventBusProvider.getInstance().post(new ToggleBookmarkEvent());
    }

    public void onClickDownloadPage(View view) {
        EventBusProvider.getInstance().post(new DownloadCurrentPageEvent());
    }

//----------------------------------------------------------------------------------------------------------------------------------
// UI events
//----------------------------------------------------------------------------------------------------------------------------------

    @Subscribe
    public void onClickSpecialInterestItem(ReaderNavigationSpecialInterestItemClickEvent event) {
        // External links open outside of the app, all others in the internal browser.
        if (event.mSpecialInterest.isExternalLink()) {
            Utils.openExternalBrowser(this, event.mSpecialInterest.mUri);
        } else {
            Utils.openInternalBrowser(this, event.mSpecialInterest.mUri);
        }
    }

}
