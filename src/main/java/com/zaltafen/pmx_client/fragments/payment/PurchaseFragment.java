/*
 * Shows one purchase button per subscription type that the store can sell, with a progress circle
 * while the list loads. Arguments set the origin label and purchase type in onCreate; onCreateView
 * then either reuses the two lists saved in onPause through InstanceStateHelper or loads them on a
 * background task, whose listener builds the buttons once the store info arrives. Each button
 * starts a purchase and logs an analytics event, and its background is adjusted later once the
 * current category selection is read from the database.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.views.progresscircle.CircularProgressView;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

public class PurchaseFragment extends BaseFragment {
    private static final String LOG_TAG = PurchaseFragment.class.getSimpleName();

    private static final String BUNDLE_KEY_FLURRY_FROM_WHERE = "bundle_key_flurry_from_where";
    private static final String BUNDLE_KEY_TYPE_NAME = "bundle_key_type_name";
    private static final String BUNDLE_KEY_SUBSCRIPTION_TYPES = "bundle_key_subscription_types";
    private static final String BUNDLE_KEY_SUBSCRIPTION_INFOS = "bundle_key_subscription_infos";

    /**
     * Only SUBSCRIPTION_PURCHASE is written by the factories here; INVALID only changes the
     * description text in handleSetInvalidPurchaseText.
     */
    private enum Type {
        SUBSCRIPTION_PURCHASE,
        INVALID,
    }

    private String mFlurryFromWhere;
    private Type mType;
    /**
     * Read again in onCreate, so each new creation picks up the current preference.
     */
    private boolean mShouldUseCategorizedSubscriptions = PreferencesHelper.shouldUseCategorizedSubscriptions();
    private boolean mIsFromKiosk;

    /**
     * Starts empty and is replaced by the cached list or by the background query.
     */
    private List<SubscriptionType> mSubscriptionTypes = new ArrayList<>();
    /**
     * Store info for types that can be bought; null until the cache or the background task fills
     * it.
     */
    private List<SubscriptionInfo> mSubscriptionInfos;

    private LayoutInflater mInflater;
    private CircularProgressView mProgressCircle;

    public static PurchaseFragment instantiateDefault(Context context) {
        return (PurchaseFragment) instantiate(context, PurchaseFragment.class.getName());
    }

    public static PurchaseFragment instantiateForKiosk(Context context) {
        return instantiateWithArgs(context, "kiosk");
    }

    public static Fragment instantiateForReader(Context context) {
        return instantiateWithArgs(context, "reader");
    }

    /**
     * Both public factories go through here, so every fragment they build has
     * SUBSCRIPTION_PURCHASE as its type plus an origin label.
     */
    private static PurchaseFragment instantiateWithArgs(Context context, String fromWhere) {
        PurchaseFragment fragment = PurchaseFragment.instantiateDefault(context);

        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_FLURRY_FROM_WHERE, fromWhere);
        args.putString(BUNDLE_KEY_TYPE_NAME, Type.SUBSCRIPTION_PURCHASE.name());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShouldUseCategorizedSubscriptions = PreferencesHelper.shouldUseCategorizedSubscriptions();
        initArguments();
    }

    private void initArguments() {
        final Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing origin defaults to "unknown", which counts as not from the kiosk.
            mFlurryFromWhere = bundle.getString(BUNDLE_KEY_FLURRY_FROM_WHERE, "unknown");
            mIsFromKiosk = mFlurryFromWhere.equals("kiosk");

            initPurchaseType(bundle);
        }
    }

    private void initPurchaseType(Bundle bundle) {
        final String purchaseTypeName = bundle.getString(BUNDLE_KEY_TYPE_NAME);
        // Without a type name mType stays null and matches neither constant; a name not in the
        // enum makes valueOf throw IllegalArgumentException.
        if (!TextUtils.isEmpty(purchaseTypeName)) {
            mType = Type.valueOf(purchaseTypeName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so buttons built later by the async listener are inflated with the same inflater.
        mInflater = inflater;
        final View result = inflater.inflate(R.layout.purchase_fragment_layout, container, false);
        initViews(result);

        return result;
    }

    private void initViews(View root) {
        initProgressCircle(root);
        handleInitSubscriptionButtons(root);
        handleSetInvalidPurchaseText(root);
    }

    private void initProgressCircle(View root) {
        mProgressCircle = (CircularProgressView) root.findViewById(R.id.purchase_fragment_progress_circle);
    }

    private void handleInitSubscriptionButtons(final View root) {
        // Shown before either path; initSubscriptionButtons dismisses it.
        mProgressCircle.show();
        // The lists come back under the keys onPause saved them with; if either is null or empty,
        // both are loaded again.
        mSubscriptionInfos = InstanceStateHelper.getInstance().getList(BUNDLE_KEY_SUBSCRIPTION_TYPES);
        mSubscriptionTypes = InstanceStateHelper.getInstance().getList(BUNDLE_KEY_SUBSCRIPTION_INFOS);

        if (Utils.isCollectionEmpty(mSubscriptionInfos) || Utils.isCollectionEmpty(mSubscriptionTypes)) {
            initSubscriptionButtonsAsync(root);
        } else {
            initSubscriptionButtons(root);
        }
    }

    private void initSubscriptionButtonsAsync(final View root) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<SubscriptionInfo>>(createGetValidSubscriptionsListener(root)) {
            @Override
            protected List<SubscriptionInfo> doInBackground() throws Exception {
                mSubscriptionTypes = DatabaseHelper.getSubscriptionTypes();
                return InAppBillingHelper.getInstance().getValidSubscriptionInfos(mSubscriptionTypes);
            }
        });
    }

    private AutomaticInvokerTaskListener<List<SubscriptionInfo>> createGetValidSubscriptionsListener(final View root) {
        return new AutomaticInvokerTaskListener<List<SubscriptionInfo>>() {
            @Override
            public void onTaskFinished(List<SubscriptionInfo> subscriptionInfos) {
                mSubscriptionInfos = subscriptionInfos;
                initSubscriptionButtons(root);
            }
        };
    }

    /**
     * Reached either directly from the cache or from the task listener, and it reads both lists,
     * so both must be set by then.
     */
    private void initSubscriptionButtons(final View root) {
        mProgressCircle.dismiss();
        handleRemoveInvalidSubscriptionTypes();
        addButtonsForPurchasableSubscriptions(root);
        initDescriptionText(root);
    }

    private void handleRemoveInvalidSubscriptionTypes() {
        // With PayPal as payment method every type from the database is kept, even without store
        // info.
        if (!PreferencesHelper.isPaymentMethodPaypal()) {
            removeInvalidSubscriptionTypes();
        }
    }

    /**
     * Removes each type whose store product id appears in no SubscriptionInfo; typeIsValid stays
     * true only when no info matched, and those are the types collected. Example: types A and B
     * with info only for A's product id leave just A.
     */
    private void removeInvalidSubscriptionTypes() {
        final List<SubscriptionType> typesToRemove = new ArrayList<>();

        for (SubscriptionType subscriptionType : mSubscriptionTypes) {
            boolean typeIsValid = true;

            for (SubscriptionInfo subscriptionInfo : mSubscriptionInfos) {
                if (Utils.equals(subscriptionInfo.mProductId, getProductId(subscriptionType))) {
                    typeIsValid = false;
                }
            }

            if (typeIsValid) {
                typesToRemove.add(subscriptionType);
            }
        }

        // Removal happens after the loop so the list is not changed while it is being iterated.
        mSubscriptionTypes.removeAll(typesToRemove);
    }

    private String getProductId(SubscriptionType subscriptionType) {
        // Amazon builds match on the Amazon product id, all others on the Google one.
        return Branding.isAmazonAppStore() ? subscriptionType.mAmazonProductId : subscriptionType.mGoogleProductId;
    }

    private void addButtonsForPurchasableSubscriptions(View root) {
        final LinearLayout container = (LinearLayout) root.findViewById(R.id.purchase_fragment_subscription_container);
        for (SubscriptionType subscriptionType : mSubscriptionTypes) {
            // Store price text comes first; an empty or missing one falls back to the type's own
            // price and currency.
            String buttonText = getSubscriptionPriceText(getProductId(subscriptionType));
            if (TextUtils.isEmpty(buttonText)) {
                buttonText = getSubsriptionPriceText(subscriptionType);
            }

            // Inflated without a parent, so the layout params are set by hand just below.
            final Button button = (Button) mInflater.inflate(R.layout.subscription_button, null);
            setSubscriptionButtonLayoutParams(button);
            setSubscriptionButtonOnClickListener(button, subscriptionType);
            button.setText(Utils.formatSubscriptionPurchaseButtonText(subscriptionType, buttonText));
            // The background is set later by an async lookup, so buttons first appear with the
            // layout's default background.
            handleSubscriptionButtonBackgroundAsync(button, subscriptionType);
            container.addView(button);
        }
    }

    // Returns null when no store info exists, so the caller falls back to the subscription type's own price
    private String getSubscriptionPriceText(String productId) {
        // The first info with the same product id wins; mSubscriptionInfos must be non-null here.
        for (SubscriptionInfo info : mSubscriptionInfos) {
            if (Utils.equals(productId, info.mProductId)) {
                return info.mPriceText;
            }
        }

        return null;
    }

    private String getSubsriptionPriceText(SubscriptionType subscriptionType) {
        try {
            return Utils.formatPrice(subscriptionType.mPrice, subscriptionType.mCurrency);
        } catch (InvalidObjectException ioe) {
            return getString(R.string.price_not_available);
        }
    }

    private void setSubscriptionButtonLayoutParams(Button button) {
        // 3 density-independent pixels converted to pixels and truncated: density 2.0 gives 6, and
        // density 1.5 gives 4.5, so 4.
        int margin = (int) (3.0f * PMXApplication.getDisplayMetrics().density);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(layoutParams);
    }

    private void setSubscriptionButtonOnClickListener(Button button, final SubscriptionType subscriptionType) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase helper receives the hosting activity; the analytics event records
                // the type and the origin label.
                InAppBillingHelper.getInstance().purchaseSubscriptionIfNetwork(subscriptionType, getActivity());
                AnalyticsHelper.logPurchaseSubscriptionEvent(subscriptionType, mFlurryFromWhere);
            }
        });
    }

    private void handleSubscriptionButtonBackgroundAsync(final Button button, final SubscriptionType subscriptionType) {
        AsyncDatabaseHelper.getCurrentCategorySelection(new AutomaticInvokerTaskListener<CategorySelection>() {
            @Override
            public void onTaskFinished(CategorySelection selection) {
                // Only with categorized subscriptions on does a type outside the current selection
                // get the rounded selector background; matching types keep the default.
                if (mShouldUseCategorizedSubscriptions && !isSubscriptionOfSelectedCategory(subscriptionType, selection)) {
                    button.setBackgroundResource(R.drawable.button_rounded_selector);
                }
            }
        });
    }

    private boolean isSubscriptionOfSelectedCategory(SubscriptionType subscriptionType, CategorySelection selection) {
        final List<Long> selectionCategoryIds = selection.getCategoryIds();
        final List<Long> subscriptionTypeCategoryIds = subscriptionType.getCategoryIds();

        // An empty list on either side counts as a match. Example: a selection of 3 and 5 with
        // type categories 5 and 8 matches through 5, while type category 8 alone does not.
        return selectionCategoryIds.isEmpty() || subscriptionTypeCategoryIds.isEmpty() || hasAtLeastOneMatch(selectionCategoryIds, subscriptionTypeCategoryIds);
    }

    private boolean hasAtLeastOneMatch(List<Long> selectionCategoryIds, List<Long> subscriptionTypeCategoryIds) {
        // removeAll returns true only if it removed something, which happens exactly when the
        // lists share at least one id.
        return subscriptionTypeCategoryIds.removeAll(selectionCategoryIds);
    }

    private void initDescriptionText(View root) {
        TextView descriptionTextView = (TextView) root.findViewById(R.id.purchase_fragment_subscription_description);
        descriptionTextView.setVisibility(View.VISIBLE);
        // No store info at all gives the no-purchasable text even if types exist; otherwise the
        // origin picks the kiosk or reader description.
        descriptionTextView.setText(mSubscriptionInfos.isEmpty() ? R.string.no_purchasable_subscriptions : mIsFromKiosk ? R.string.kiosk_subscriptions_description : R.string.reader_subscriptions_description);
    }

    private void handleSetInvalidPurchaseText(View root) {
        // Runs after the button setup, so on the cached path this text replaces the one
        // initDescriptionText just set.
        if (mType == Type.INVALID) {
            final TextView descriptionTextView = (TextView) root.findViewById(R.id.purchase_fragment_subscription_description);
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setText(R.string.invalid_purchase);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here lets the next onCreateView reuse both lists instead of querying the database
        // and the store again.
        InstanceStateHelper.getInstance().putList(BUNDLE_KEY_SUBSCRIPTION_TYPES, mSubscriptionInfos);
        InstanceStateHelper.getInstance().putList(BUNDLE_KEY_SUBSCRIPTION_INFOS, mSubscriptionTypes);
    }
}
