/*
 * Base for one page of a promotion view pager. getBundle flattens a PromotionElement into fragment
 * arguments, onCreate reads them back into fields, and onCreateView inflates and colours the page.
 * A tap dispatches on the stored action: it posts an event bus message, opens a browser or
 * launches a dialog. It then logs an analytics event and sends a GET to the tracking URL.
 * Subclasses supply the layout id and extend initArguments and initViews.
 */
package com.zaltafen.pmx_client.fragments.promotion;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.enums.promotion.PromotionAction;
import com.zaltafen.pmx_client.enums.promotion.PromotionType;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;
import com.zaltafen.pmx_client.utils.ottoevents.OpenCategoryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OpenCoverEvent;

public abstract class BasePromotionViewPagerItemFragment extends BaseFragment {

    /**
     * Constants
     */

    private static final String LOG_TAG = BasePromotionViewPagerItemFragment.class.getSimpleName();

    /**
     * Keys shared by getBundle and initArguments. A key written under one name and read under
     * another silently gives the read default.
     */
    private static final String BUNDLE_KEY_ACTION = "bundle_key_action";

    private static final String BUNDLE_KEY_TARGET = "bundle_key_target";

    private static final String BUNDLE_KEY_IS_EXTERNAL = "bundle_key_is_external";

    private static final String BUNDLE_KEY_TRACKING_URL = "bundle_key_tracking_url";

    private static final String BUNDLE_KEY_ELEMENT_ID = "bundle_key_element_id";

    private static final String BUNDLE_KEY_TYPE = "bundle_key_type";

    private static final String BUNDLE_KEY_BACKGROUND_COLOR = "bundle_key_background_color";

    private static final String BUNDLE_KEY_DESTINATION_EDITION_ID = "bundle_key_destination_edition_id";

    /**
     * Used when the colour key is absent or holds null, since Bundle.getString with a default
     * returns the default in both cases.
     */
    private static final String DEFAULT_BACKGROUND_COLOR = "#000000";

    /**
     * Fields
     */

    private PromotionAction mAction;

    private String mTarget;

    private boolean mIsExternal;

    private String mTrackingUrl;

    private long mElementId;

    private PromotionType mType;

    private String mBackgroundColor;

    /**
     * Is -1 when the element has no destination cover. invokeOpenCoverIfPossible treats that as no
     * cover.
     */
    private long mDestinationEditionId;

    /**
     * Methods
     */

    protected static Bundle getBundle(PromotionElement promotionElement) {
        final Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_TARGET, promotionElement.mTarget);
        // Enums are stored by name and rebuilt with valueOf in initArguments, so their names must
        // match between writing and reading.
        bundle.putString(BUNDLE_KEY_ACTION, promotionElement.getAction().name());
        bundle.putBoolean(BUNDLE_KEY_IS_EXTERNAL, promotionElement.mIsExternal);
        bundle.putString(BUNDLE_KEY_TRACKING_URL, promotionElement.mTrackingUrl);
        bundle.putLong(BUNDLE_KEY_ELEMENT_ID, promotionElement.mId);
        bundle.putString(BUNDLE_KEY_TYPE, promotionElement.getType().name());
        bundle.putString(BUNDLE_KEY_BACKGROUND_COLOR, promotionElement.mBackgroundColor);
        // When there is no destination cover, the key is left out rather than written, so
        // tryInitCover falls back to -1.
        tryAddDestinationCoverToArguments(promotionElement, bundle);
        return bundle;
    }

    private static void tryAddDestinationCoverToArguments(PromotionElement promotionElement, Bundle bundle) {
        try {
            bundle.putLong(BUNDLE_KEY_DESTINATION_EDITION_ID, promotionElement.getDestinationCover().mEditionId);
        } catch (CoverNotFoundException e) {
            Log.w(LOG_TAG, ":: tryAddDestinationCoverToArguments :: There is no destination cover available");
        }
    }

    /**
     * Life cycle methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the fields used by the views and the tap handler are set by
        // then. Without arguments the fields keep Java defaults: null, false and 0.
        initArgumentsIfNeeded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayoutResId(), container, false);
        // The listener sits on the inflated root, so a tap on the page that no child consumes runs
        // the action and then the tracking calls.
        setUpViewEditionClickListener(view);
        initViews(view);
        return view;
    }

    public abstract int getLayoutResId();

    /**
     * Init methods
     */

    private void initArgumentsIfNeeded() {
        final Bundle arguments = getArguments();
        if (arguments != null) {
            initArguments(arguments);
        }
    }

    protected void initArguments(Bundle bundle) {
        mTarget = bundle.getString(BUNDLE_KEY_TARGET);

        // Absent keys become NOT_AVAILABLE, which the tap handler ignores. A stored name the enum
        // does not know makes valueOf throw IllegalArgumentException.
        final String actionName = bundle.getString(BUNDLE_KEY_ACTION, PromotionAction.NOT_AVAILABLE.name());
        final String typeName = bundle.getString(BUNDLE_KEY_TYPE, PromotionType.NOT_AVAILABLE.name());

        mAction = PromotionAction.valueOf(actionName);

        mIsExternal = bundle.getBoolean(BUNDLE_KEY_IS_EXTERNAL);

        mTrackingUrl = bundle.getString(BUNDLE_KEY_TRACKING_URL);

        mElementId = bundle.getLong(BUNDLE_KEY_ELEMENT_ID);

        mType = PromotionType.valueOf(typeName);

        mBackgroundColor = bundle.getString(BUNDLE_KEY_BACKGROUND_COLOR, DEFAULT_BACKGROUND_COLOR);

        tryInitCover(bundle);
    }

    private void tryInitCover(Bundle bundle) {
        try {
            // Default -1 means no destination cover. For example, an element without one stores
            // nothing, this reads -1, and a GOTO_EDITION tap then does nothing.
            mDestinationEditionId = bundle.getLong(BUNDLE_KEY_DESTINATION_EDITION_ID, -1);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryInitCover ::", e);
        }
    }

    protected void initViews(View view) {
        final ViewGroup rootViewGroup = (ViewGroup) view.findViewById(R.id.promotion_view_pager_item_layout);
        // The overlay is created in code and added last, so it draws above the layout's other
        // children and fills the whole root.
        final View foregroundView = new View(mContext);

        // Color.parseColor throws IllegalArgumentException on a string it cannot parse. For
        // example, the default "#000000" gives opaque black.
        rootViewGroup.setBackgroundColor(Color.parseColor(mBackgroundColor));

        foregroundView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        foregroundView.setBackgroundResource(R.drawable.active_transparent_item_selector);
        foregroundView.setAlpha(0.5f);

        rootViewGroup.addView(foregroundView);
    }

    /**
     * Handling events
     */

    private void setUpViewEditionClickListener(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOnClickPromotionView();
                sendTrackingRequests();
            }
        });
    }

    protected void handleOnClickPromotionView() {
        // Each action reads different state. GOTO_EDITION uses the destination edition id.
        // GOTO_CATEGORY treats mTarget as a category id, and the app store, website and view cases
        // pass mTarget on.
        switch (mAction) {
            case GOTO_EDITION:
                invokeOpenCoverIfPossible();
                break;
            case GOTO_CATEGORY:
                tryInvokeOpenCategoryAsync();
                break;
            case GOTO_APPSTORE:
                launchAppStore();
                break;
            case GOTO_WEBSITE:
                handleOpenWebSite();
                break;
            case GOTO_VIEW:
                handleOpenView();
                break;
            case NOT_AVAILABLE:
            default:
                // Nothing here.
                break;
        }
    }

    private void invokeOpenCoverIfPossible() {
        // For example, an id of 17 posts an OpenCoverEvent for edition 17, while -1 posts nothing.
        if (mDestinationEditionId > -1) {
            EventBusProvider.getInstance().post(new OpenCoverEvent(mDestinationEditionId));
        }
    }

    /**
     * Performing action
     */

    private void tryInvokeOpenCategoryAsync() {
        try {
            invokeOpenCategoryAsync();
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, ":: tryInvokeOpenCategoryAsync ::", e);
        }
    }

    private void invokeOpenCategoryAsync() throws NumberFormatException {
        // mTarget holds the id as text, so "42" gives category 42. "abc" or null throws
        // NumberFormatException, which the caller logs, and nothing opens.
        final long targetCategoryId = Long.parseLong(mTarget);

        // The lookup is asynchronous. The event is posted from the listener once the category
        // arrives, not before this method returns.
        AsyncDatabaseHelper.getCategory(targetCategoryId, new AutomaticInvokerTaskListener<Category>() {
            @Override
            public void onTaskFinished(Category category) {
                invokeOpenCategory(category);
            }
        });
    }

    private void invokeOpenCategory(Category category) {
        EventBusProvider.getInstance().post(new OpenCategoryEvent(category));
    }

    private void launchAppStore() {
        // PromotionElement turns mTarget into the store address, which is always opened in the
        // external browser.
        Utils.openExternalBrowser(mContext, PromotionElement.getGoToAppstoreTarget(mTarget));
    }

    private void handleOpenWebSite() {
        // mIsExternal chooses the browser: true opens the external one, false the in-app one.
        if (mIsExternal) {
            Utils.openExternalBrowser(mContext, mTarget);
        } else {
            Utils.openInternalBrowser(mContext, mTarget);
        }
    }

    private void handleOpenView() {
        // mTarget is mapped to a view value. A value with no case here does nothing.
        switch (PromotionElement.getGoToViewTarget(mTarget)) {
            case SUBSCRIPTIONS:
                ActivityLauncher.launchKioskSubscriptionsDialog(mContext);
                break;
            case SHARING:
                ActivityLauncher.launchKioskSharingDialog(mContext);
                break;
            case VOUCHERS:
                ActivityLauncher.launchVoucherDialog(mContext);
                break;
            case LOGIN:
                handleShowSigningDialog();
                break;
            case RATING:
                ActivityLauncher.launchReviewDialog(mContext);
                break;
            default:
                // Nothing here.
                break;
        }
    }

    private void handleShowSigningDialog() {
        // A user who is already logged in gets a toast instead of the sign-in dialog.
        if (PreferencesHelper.isUserLoggedIn()) {
            Toaster.toastLong(R.string.toast_already_logged_in);
        } else {
            showSigningDialog();
        }
    }

    private void showSigningDialog() {
        ActivityLauncher.launchSigningDialog(mContext);
    }

    private void sendTrackingRequests() {
        // Called after the action on every root tap, whichever action ran, including
        // NOT_AVAILABLE.
        AnalyticsHelper.logPromotionTappedEvent(mElementId);
        ServerHelper.sendSimpleGetRequest(mTrackingUrl, null);
    }
}
