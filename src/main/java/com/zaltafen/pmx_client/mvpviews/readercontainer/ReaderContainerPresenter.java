/*
 * Holds the cover of the edition being read and answers the reader activity's requests about it.
 * The cover is parsed from the JSON the activity passes to tryInitCover. Requests cover the
 * edition id and title, purchase through the store or by SMS, and the shop link. Most logging
 * methods tag an analytics event with that cover, so tryInitCover must succeed before the activity
 * calls them; a parse failure finishes the view instead. On attach, the presenter also opens the
 * reader help screen the first time a reader is opened, if branding enables help.
 */
package com.zaltafen.pmx_client.mvpviews.readercontainer;

import android.app.Activity;
import android.util.Log;

import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.Shop;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBasePresenter;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;

public class ReaderContainerPresenter extends MvpPmxBasePresenter<ReaderContainerView> {

    // Constants
    private static final String LOG_TAG = ReaderContainerPresenter.class.getSimpleName();

    // Variables
    private Cover mCover;

//----------------------------------------------------------------------------------------------------------------------------------
// Lifecycle
//----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void attachView(ReaderContainerView view) {
        super.attachView(view);
        // This runs on every attach, but the preference flag in handleOpenHelp limits the help
        // screen to one showing.
        handleOpenHelp(view);
    }

//----------------------------------------------------------------------------------------------------------------------------------
// Init
//----------------------------------------------------------------------------------------------------------------------------------

    private void handleOpenHelp(ReaderContainerView view) {
        // The flag is set only after help is launched. While branding disables help, the flag
        // stays unset, so help would still appear once if it were enabled later.
        if ((!PreferencesHelper.isReaderOpenedInitial()) && Branding.getBoolean("help_enabled")) {
            view.launchHelpReaderActivity();
            PreferencesHelper.setReaderOpenedInitial();
        }
    }

    public void tryInitCover(String coverJson) {
        try {
            initCover(coverJson);
        } catch (Exception exception) {
            finishViewIfAllowed();
        }
    }

    private void initCover(String coverJson) throws Exception {
        mCover = GsonHelper.parseCoverFromJson(coverJson);
        // The last-opened time is recorded only after a successful parse, since a parse failure
        // skips this line.
        AsyncDatabaseHelper.updateCoverLastOpened(mCover);
    }

    private void finishViewIfAllowed() {
        // When no view is attached, nothing happens and the reader stays open.
        if (isViewAttached()) {
            getView().finishView();
        }
    }

    public long getEditionId() {
        // This requires tryInitCover to have set mCover; the toolbar events carry this id.
        return mCover.mEditionId;
    }

    public String getEditionTitle() {
        return mCover.mTitle;
    }

//----------------------------------------------------------------------------------------------------------------------------------
// Purchase
//----------------------------------------------------------------------------------------------------------------------------------

    public void purchaseEditionViaStore() {
        // The view is cast to Activity because the billing helper needs one. tap_purchase is
        // logged even when the purchase does not start, for example without a network.
        InAppBillingHelper.getInstance().purchaseCoverIfNetwork(mCover, (Activity) getView());
        AnalyticsHelper.logReaderEvent("tap_purchase", mCover);
    }

    public void showPurchaseEditionViaSMSDialog() {
        // Unlike the store path, both the SMS dialog and its log are skipped while no view is
        // attached.
        if (isViewAttached()) {
            getView().showPurchaseEditionViaSMSDialog(mCover);
            AnalyticsHelper.logReaderEvent("tap_purchase", mCover);
        }
    }

//----------------------------------------------------------------------------------------------------------------------------------
// OnClick events
//----------------------------------------------------------------------------------------------------------------------------------

    public void tryHandleOnClickShopButton() {
        try {
            handleOnClickShopButton();
        } catch (DataNotInJsonException exception) {
            // When the cover has no shop data, the error is only logged: no browser opens and no
            // event is sent.
            Log.e(LOG_TAG, ":: tryHandleOnClickShopButton ::", exception);
        }
    }

    private void handleOnClickShopButton() throws DataNotInJsonException {
        Shop shop = mCover.getShop();
        // The shop URL opens in the in-app browser, and the shop id is logged for analytics.
        Utils.openInternalBrowser((Activity) getView(), shop.mUrl);
        AnalyticsHelper.logShopButtonTappedEvent(shop.mId);
    }

//----------------------------------------------------------------------------------------------------------------------------------
// Flurry
//----------------------------------------------------------------------------------------------------------------------------------

    public void logFlurryOpenReader() {
        AnalyticsHelper.logOpenReaderEvent(mCover);
    }

    public void logFlurryShowNavigation() {
        AnalyticsHelper.logReaderEvent("reader_show_navigation", mCover);
    }

    public void logFlurryShowSearch() {
        AnalyticsHelper.logReaderEvent("reader_show_search", mCover);
    }

    public void logFlurryShowPages() {
        AnalyticsHelper.logReaderEvent("reader_show_pages", mCover);
    }

    public void logFlurryShowBookmarks() {
        AnalyticsHelper.logReaderEvent("reader_show_bookmarks", mCover);
    }

    public void logFlurryShowImageGallery() {
        AnalyticsHelper.logReaderEvent("reader_show_image_gallery", mCover);
    }

    public void logFlurryShowSharing() {
        AnalyticsHelper.logReaderEvent("reader_show_sharing", mCover);
    }

    public void logFlurryShowHelp() {
        AnalyticsHelper.logEvent("show_help", "reader");
    }

    public void logFlurryShareAll() {
        // The three share events carry "reader" as their source, separating them from shares made
        // elsewhere.
        AnalyticsHelper.logReaderEvent("share_all", mCover, "reader");
    }

    public void logFlurryShareMail() {
        AnalyticsHelper.logReaderEvent("share_email", mCover, "reader");
    }

    public void logFlurryShareFacebook() {
        AnalyticsHelper.logReaderEvent("share_facebook", mCover, "reader");
    }

    public void logFlurryReaderClosed() {
        // This is called from the activity's onPause. The timed page and open events are ended
        // before the close event is logged, so their durations stop at the moment the reader goes
        // to the background.
        AnalyticsHelper.endTimedEvent("reader_show_page");
        AnalyticsHelper.endTimedEvent("edition_open_reader");
        AnalyticsHelper.logReaderEvent("edition_close_reader", mCover);
    }

    public void logFlurryShowPaymentPage(String source) {
        // The activity passes "jumpToPaymentButton" or "toolbarIcon" as the source, depending on
        // which control opened the payment page.
        AnalyticsHelper.logReaderEvent("reader_show_paymentpage", mCover, source);
    }

}
