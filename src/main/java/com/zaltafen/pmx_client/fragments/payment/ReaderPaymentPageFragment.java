/*
 * Builds a payment page for one edition that offers edition purchase, login, store subscription,
 * shop and voucher options. createArgsForCover flattens a Cover into an argument Bundle, onCreate
 * reads it back into fields, and onCreateView uses those fields to set up the inflated layout.
 * Three parts finish asynchronously: the background image URL from the database, the store price
 * text, and the list of valid subscription infos. Each of their callbacks updates views when it
 * completes. Between onResume and onPause the fragment is registered on the event bus, so
 * title-change events can update the page title.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.ottoevents.ChangePaymentPageTitleEvent;
import com.squareup.otto.Subscribe;

import java.io.InvalidObjectException;
import java.util.List;

public class ReaderPaymentPageFragment extends BaseFragment {
	public static final String LOG_TAG = ReaderPaymentPageFragment.class.getSimpleName();

	/**
	 * Keys written by createArgsForCover and read by initArguments; both sides must use the same
	 * constant for each value.
	 */
	public static final String BUNDLE_KEY_IS_SINGLE_PURCHASE_REQUIRED = "bundle_key_is_single_purchase_required";
	public static final String BUNDLE_KEY_COVER_ID = "bundle_key_cover_id";
	public static final String BUNDLE_KEY_EDITION_PRODUCT_ID = "bundle_key_edition_product_id";
	public static final String BUNDLE_KEY_SHOP_BUTTON_TEXT = "bundle_key_shop_button_text";
	public static final String BUNDLE_KEY_EDITION_PRICE_TEXT = "bundle_key_price_text";

	private NetworkImageView mBackgroundImage;

	private View mLoginButton;
	private View mExternalLoginButton;

	private Button mSMSPurchaseButton;
	private Button mStorePurchaseButton;

	private TextView mPageTitle;

	/**
	 * Holds the Google product id or the Amazon product id, depending on the store branding chosen
	 * in createArgsForCover.
	 */
	private String mEditionProductId;
	private String mShopButtonText;
	private String mPriceText;
	/**
	 * Filled from cover.mEditionId and used to look up the background page URL.
	 */
	private long mCoverId;

	/**
	 * When true, the store subscription button and the shop button are hidden.
	 */
	private boolean mIsSinglePurchaseRequired;

	/**
	 * The arguments are attached here, before the fragment is added, so initArguments can find
	 * them in onCreate.
	 */
	public static ReaderPaymentPageFragment instantiateWithArgs(Context context, Cover cover) {
		ReaderPaymentPageFragment fragment = (ReaderPaymentPageFragment) ReaderPaymentPageFragment.instantiate(context, ReaderPaymentPageFragment.class.getName());
		fragment.setArguments(createArgsForCover(cover));
		return fragment;
	}

	public static Bundle createArgsForCover(Cover cover) {
		Bundle bundle = new Bundle();

		bundle.putBoolean(BUNDLE_KEY_IS_SINGLE_PURCHASE_REQUIRED, cover.mIsSinglePurchaseRequired);
		bundle.putLong(BUNDLE_KEY_COVER_ID, cover.mEditionId);

		// Any branding other than the Google store takes the Amazon product id.
		bundle.putString(BUNDLE_KEY_EDITION_PRODUCT_ID, Branding.isGoogleAppStore() ? cover.mGoogleProductId : cover.mAmazonProductId);

		// Price and shop values are optional: when one cannot be produced, its key is simply left
		// out of the bundle.
		trySetPriceTextArgs(bundle, cover);
		trySetShopArgs(bundle, cover);

		return bundle;
	}

	private static void trySetPriceTextArgs(Bundle args, Cover cover) {
		try {
			// If formatPrice throws, no price key is stored, and initArguments then falls back to
			// the price_not_available string.
			args.putString(BUNDLE_KEY_EDITION_PRICE_TEXT, Utils.formatPrice(cover.mPrice, cover.mCurrency));
		} catch (InvalidObjectException e) {
			Log.e(LOG_TAG, ":: trySetPriceTextArgs ::", e);
		}

	}

	private static void trySetShopArgs(Bundle args, Cover cover) {
		try {
			// When the cover has no shop data, getShop throws and the key is absent;
			// mShopButtonText then stays null and the shop button is hidden.
			args.putString(BUNDLE_KEY_SHOP_BUTTON_TEXT, cover.getShop().mButtonText);
		} catch (DataNotInJsonException e) {
			Log.w(LOG_TAG, ":: trySetShopArgs ::" + e.getMessage());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.setId(R.id.root_view_id_reader_payment_page_fragment);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onCreate runs before onCreateView, so every field that initViews reads is already filled
		// here.
		initArguments();
	}

	private void initArguments() {
		Bundle args = getArguments();

		// Without arguments the fields keep their defaults (false, 0, null), and mPriceText stays
		// null.
		if (args != null) {
			mIsSinglePurchaseRequired = args.getBoolean(BUNDLE_KEY_IS_SINGLE_PURCHASE_REQUIRED);
			mCoverId = args.getLong(BUNDLE_KEY_COVER_ID);
			mEditionProductId = args.getString(BUNDLE_KEY_EDITION_PRODUCT_ID);
			mShopButtonText = args.getString(BUNDLE_KEY_SHOP_BUTTON_TEXT);
			// The default is returned when the key is missing, for example after formatPrice
			// failed in trySetPriceTextArgs.
			mPriceText = args.getString(BUNDLE_KEY_EDITION_PRICE_TEXT, getString(R.string.price_not_available));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.reader_payment_fragment_layout, container, false);

		initViews(view);

		return view;
	}

	/**
	 * initPurchaseEditionButtons must run before anything reads mSMSPurchaseButton; the SMS button
	 * is assigned synchronously, and only the store price arrives later.
	 */
	private void initViews(View view) {
		initPageTitle(view);
		initBackgroundImage(view);

		initPurchaseEditionButtons(view);
		initLoginButtons(view);
		handleSubscriptionButtonAppearances(view);

		handleOtherButtonsVisibilities(view);
	}

	private void initPageTitle(View view) {
		mPageTitle = (TextView) view.findViewById(R.id.reader_payment_fragment_title);
	}

	private void initBackgroundImage(View view) {
		mBackgroundImage = (NetworkImageView) view.findViewById(R.id.reader_payment_fragment_background_image);
		mBackgroundImage.mShouldReloadOnLayout = false;

		// In portrait, MATRIX scaling lets setBackgroundImageMatrix scale the image to the screen
		// width. In landscape, the whole image is fitted into the view.
		ImageView.ScaleType scaleType = Utils.isDeviceInPortrait() ? ImageView.ScaleType.MATRIX : ImageView.ScaleType.FIT_CENTER;
		mBackgroundImage.setScaleType(scaleType);

		// The listener is set before the URL is requested, so the load callback cannot fire
		// without it.
		setOnImageLoadedListener();
		setImageUrlAsync();
	}

	private void setOnImageLoadedListener() {
		mBackgroundImage.setOnImageLoadedListener(new NetworkImageView.OnImageLoadedListener() {
			@Override
			public void onImageLoaded(Bitmap bitmap) {
				setBackgroundImageMatrixIfNeeded(bitmap);
				animateBackgroundImageIn();
			}
		});
	}

	private void setBackgroundImageMatrixIfNeeded(Bitmap bitmap) {
		// isAdded guards the getResources call in setBackgroundImageMatrix. Orientation is checked
		// again at load time, not only when the scale type was chosen.
		if (isAdded() && Utils.isDeviceInPortrait()) {
			setBackgroundImageMatrix(bitmap);
		}
	}

	/**
	 * Matrix values are a row-major 3x3 array in which index 0 is the x scale and index 4 is the y
	 * scale; translation entries are left untouched. Example: a 1080 px wide screen and a 540 px
	 * wide bitmap give a scale of 2.0 on both axes, which keeps the aspect ratio.
	 */
	private void setBackgroundImageMatrix(Bitmap bitmap) {
		Matrix m = mBackgroundImage.getImageMatrix();

		// image is fit horizontally first, its height will automatically resize
		float screenWidth = getResources().getDisplayMetrics().widthPixels;
		float scale = screenWidth / (float) bitmap.getWidth();

		float[] values = new float[9];
		m.getValues(values);

		values[0] = scale;
		values[4] = scale;

		m.setValues(values);
		mBackgroundImage.setImageMatrix(m);

		mBackgroundImage.mIgnoreIsImmediate = false;
		// Redraws the view so the new matrix takes effect.
		mBackgroundImage.invalidate();
	}

	private void animateBackgroundImageIn() {
		// Fades the image in to full opacity over 300 ms once it has loaded.
		mBackgroundImage.animate().alpha(1).setDuration(300);
	}

	private void setImageUrlAsync() {
		// Setting the URL in the callback starts the image load, which ends in onImageLoaded
		// above.
		AsyncDatabaseHelper.getFirstJPGPageUrlOfEdition(mCoverId, new AutomaticInvokerTaskListener<String>() {
			@Override
			public void onTaskFinished(String url) {
				mBackgroundImage.setImageUrl(url, PMXApplication.getImageLoader());
			}
		});
	}

	private void initPurchaseEditionButtons(View view) {
		initSMSPurchaseEditionButton(view);
		initStorePurchaseEditionButtonAsync(view);
	}

	private void initSMSPurchaseEditionButton(View view) {
		mSMSPurchaseButton = (Button) view.findViewById(R.id.reader_payment_fragment_sms_purchase_button);

		// The branding flag alone decides whether this button is visible;
		// hidePurchaseButtonLayoutIfNeeded later reads that result.
		final int vodafoneSmsPaymentVisibility = Branding.getVisibilityForBoolean("vodafone_sms_payment_enabled");
		mSMSPurchaseButton.setVisibility(vodafoneSmsPaymentVisibility);
		// Uses the price from the arguments, which may be the price-not-available text.
		mSMSPurchaseButton.setText(getString(R.string.button_text_purchase_edition_via_sms, mPriceText));
	}

	private void initStorePurchaseEditionButtonAsync(final View view) {
		mStorePurchaseButton = (Button) view.findViewById(R.id.reader_payment_fragment_store_purchase_button);

		// On success the button shows the store price text. On failure the button is hidden, and
		// the whole button layout is hidden too if the SMS button is also gone.
		UiUtils.getPurchaseEditionButtonTextAsync(mEditionProductId, new AutomaticInvokerTaskListener<String>() {
			@Override
			public void onTaskFinished(String editionPriceText) {
				setStorePurchaseEditionButtonTextIfAllowed(editionPriceText);
			}

			@Override
			public void onTaskFailed(Exception exception) {
				hideStorePurchaseEditionButtonIfAllowed();
				hidePurchaseButtonLayoutIfNeeded(view);
			}
		});
	}

	private void setStorePurchaseEditionButtonTextIfAllowed(String editionPriceText) {
		// The callback may arrive after the fragment has been detached, and getString throws
		// IllegalStateException when the fragment is not attached.
		if (isAdded()) {
			mStorePurchaseButton.setText(getString(R.string.purchase_edition, editionPriceText));
		}
	}

	private void hideStorePurchaseEditionButtonIfAllowed() {
		if (isAdded()) {
			mStorePurchaseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The layout is hidden only when both buttons are GONE. For example, a failed price lookup
	 * combined with a disabled SMS flag hides the whole layout.
	 */
	private void hidePurchaseButtonLayoutIfNeeded(View view) {
		if (isAdded()) {
			int storePurchaseVisibility = mStorePurchaseButton.getVisibility();
			int smsPurchaseVisibility = mSMSPurchaseButton.getVisibility();

			if (storePurchaseVisibility == View.GONE && smsPurchaseVisibility == View.GONE) {
				View layout = view.findViewById(R.id.reader_payment_fragment_purchase_button_layout);
				layout.setVisibility(View.GONE);
			}
		}
	}

	private void initLoginButtons(View view) {
		mLoginButton = view.findViewById(R.id.reader_payment_fragment_login_button);
		mExternalLoginButton = view.findViewById(R.id.reader_payment_fragment_external_login_button);

		handleLoginButtonVisibility();
	}

	/**
	 * Runs from initViews and again from onResume, so a login that happened while the page was
	 * paused updates both buttons.
	 */
	private void handleLoginButtonVisibility() {
		mLoginButton.setVisibility(shouldShowLoginButton() ? View.VISIBLE : View.GONE);
		// The external login button can show only where the regular login button shows and the
		// external registration flag is also on.
		mExternalLoginButton.setVisibility(shouldShowLoginButton() && Branding.getBoolean("external_registration_enabled") ? View.VISIBLE : View.GONE);
	}

	private boolean shouldShowLoginButton() {
		return Branding.getBoolean("sign_in_enabled") && !PreferencesHelper.isUserLoggedIn();
	}

	private void handleSubscriptionButtonAppearances(View view) {
		handleStoreSubscriptionLayoutVisibility(view);
		handleShopSubscriptionButtonAppearance(view);
	}

	private void handleStoreSubscriptionLayoutVisibility(View view) {
		final View storeSubscriptionLayout = view.findViewById(R.id.reader_payment_fragment_store_subscriptions_button);

		// Get all valid subscription infos of user (InAppBillingHelper)
		Utils.executeBackgroundTask(new AutomaticInvokerTask<List<SubscriptionInfo>>(createStoreSubscriptionsListener(storeSubscriptionLayout)) {
			@Override
			protected List<SubscriptionInfo> doInBackground() throws Exception {
				// get content of all subscription infos
				List<SubscriptionType> allSubscriptionTypes = DatabaseHelper.getSubscriptionTypes();
				return InAppBillingHelper.getInstance().getValidSubscriptionInfos(allSubscriptionTypes);
			}
		});
	}

	private AutomaticInvokerTaskListener<List<SubscriptionInfo>> createStoreSubscriptionsListener(final View storeSubscriptionLayout) {
		return new AutomaticInvokerTaskListener<List<SubscriptionInfo>>() {
			@Override
			public void onTaskFinished(List<SubscriptionInfo> validSubscriptionInfos) {
				// The button is visible only when the branding flag is on, at least one valid
				// subscription exists, and no single purchase is required.
				int storeSubscriptionVisibility = shouldShowStoreSubscriptionButton(validSubscriptionInfos) ? View.VISIBLE : View.GONE;
				storeSubscriptionLayout.setVisibility(storeSubscriptionVisibility);
			}
		};
	}

	private boolean shouldShowStoreSubscriptionButton(List<SubscriptionInfo> validSubscriptionInfos) {
		return Branding.getBoolean("iap_subscription_purchase_enabled") && !validSubscriptionInfos.isEmpty() && !mIsSinglePurchaseRequired;
	}

	private void handleShopSubscriptionButtonAppearance(View view) {
		Button shopButton = (Button) view.findViewById(R.id.reader_payment_fragment_shop_button);

		// The shop text comes only from the cover's shop data; if it is empty or null, the button
		// stays hidden.
		if (!TextUtils.isEmpty(mShopButtonText) && !mIsSinglePurchaseRequired) {
			shopButton.setText(mShopButtonText);
			shopButton.setVisibility(View.VISIBLE);
		} else {
			shopButton.setVisibility(View.GONE);
		}
	}

	private void handleOtherButtonsVisibilities(View view) {
		view.findViewById(R.id.reader_payment_fragment_voucher_button).setVisibility(Branding.getVisibilityForBoolean("voucher_enabled"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration here is paired with the unregistration in onPause, so title events reach
		// the page only while it is resumed.
		tryRegisterEventBus();

		handleLoginButtonVisibility();
	}

	@Override
	public void onPause() {
		super.onPause();
		tryUnregisterEventBus();
	}

	@Subscribe
	public void onChangePaymentPageTitle(ChangePaymentPageTitleEvent paymentPageTitleTextChangedEvent) {
		// mPageTitle is null until onCreateView has run. mPageTitleId is used as a string resource
		// id.
		if (mPageTitle != null) {
			mPageTitle.setText(paymentPageTitleTextChangedEvent.mPageTitleId);
		}
	}
}
