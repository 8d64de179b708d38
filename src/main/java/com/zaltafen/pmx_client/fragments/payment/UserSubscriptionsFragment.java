/*
 * Lists the user's stored subscriptions as rows, each with a title, an expiry date, and either a
 * cancel button or a state text. onCreateView starts a background task that asks the billing
 * helper which stored subscription types are valid. When it finishes, the result is kept in
 * mSubscriptionInfos and the rows are built from the database. A row gets a cancel button only
 * when the build is not branded for the Amazon store, the subscription has a cancellation URL, and
 * its Google product id matches a valid info. Confirming the dialog posts to that URL, and the
 * button moves from pending to canceled, or back to cancelable on failure.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.SubscriptionTypeNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.InvalidObjectException;
import java.io.Reader;
import java.util.Date;
import java.util.List;

public class UserSubscriptionsFragment extends BaseFragment {
	private static final String LOG_TAG = UserSubscriptionsFragment.class.getSimpleName();
	/**
	 * Bottom margin in density-independent pixels, converted to pixels in setMarginToRow.
	 */
	public static final int ROW_BOTTOM_MARGIN = 20;

	/**
	 * Kept from onCreateView because rows are inflated later, inside the async callback.
	 */
	private LayoutInflater mInflater;
	/**
	 * Null until the background task finishes; isValidGoogleSubscription reads it, which is only
	 * possible once rows are built after that assignment.
	 */
	private List<SubscriptionInfo> mSubscriptionInfos;

	public static UserSubscriptionsFragment instantiateDefault(Context context) {
		return (UserSubscriptionsFragment) instantiate(context, UserSubscriptionsFragment.class.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.user_subscriptions_fragment_layout, container, false);

		mInflater = inflater;

		initSubscriptionInfosAsync(rootView);

		return rootView;
	}

	private void initSubscriptionInfosAsync(final View rootView) {
		Utils.executeBackgroundTask(new AutomaticInvokerTask<List<SubscriptionInfo>>(createInitSubscriptionInfoListener(rootView)) {
			@Override
			protected List<SubscriptionInfo> doInBackground() throws Exception {
				List<SubscriptionType> subscriptionTypes = DatabaseHelper.getSubscriptionTypes();
				return InAppBillingHelper.getInstance().getValidSubscriptionInfos(subscriptionTypes);
			}
		});
	}

	private AutomaticInvokerTaskListener<List<SubscriptionInfo>> createInitSubscriptionInfoListener(final View rootView) {
		return new AutomaticInvokerTaskListener<List<SubscriptionInfo>>() {
			@Override
			public void onTaskFinished(List<SubscriptionInfo> userSubscriptions) {
				// Must be assigned before the rows are built, because handleDisplayCancelButton
				// reads this list for every row.
				mSubscriptionInfos = userSubscriptions;
				addUserSubscriptionRows(rootView);
			}
		};
	}

	private void addUserSubscriptionRows(View rootView) {
		ViewGroup tableLayout = (ViewGroup) rootView.findViewById(R.id.user_subscriptions_container);
		// Rows come from the subscriptions stored in the database; the billing infos only decide
		// whether a row gets a cancel button.
		List<Subscription> userSubscriptions = DatabaseHelper.getUserSubscriptions();

		handleNoSubscriptionsViewVisibility(rootView, userSubscriptions.size());

		for (Subscription subscription : userSubscriptions) {
			tryAddSubscriptionRowToTable(tableLayout, subscription);
		}
	}

	private void handleNoSubscriptionsViewVisibility(View rootView, int size) {
		View noSubscriptionView = rootView.findViewById(R.id.user_subscription_no_subscriptions_view);
		// A list size of 0 shows the no-subscriptions view; any positive size hides it.
		int visibility = size > 0 ? View.GONE : View.VISIBLE;

		noSubscriptionView.setVisibility(visibility);
	}

	private void tryAddSubscriptionRowToTable(ViewGroup tableLayout, Subscription subscription) {
		// Any exception, such as an unknown subscription type, skips only this row and logs it;
		// the remaining rows are still added.
		try {
			addSubscriptionRowToTable(tableLayout, subscription);
		} catch (Exception exception) {
			Log.w(LOG_TAG, ":: tryAddSubscriptionRowToTable ::" + exception.getMessage());
		}
	}

	private void addSubscriptionRowToTable(ViewGroup tableLayout, Subscription subscription) throws SubscriptionTypeNotFoundException {
		SubscriptionType subscriptionType = DatabaseHelper.getSubscriptionType(subscription.mSubscriptionTypeId);

		// Inflated without a parent, so layout params are supplied explicitly by setMarginToRow.
		View rowView = mInflater.inflate(R.layout.user_subscription_row, null);
		TextView titleTextView = (TextView) rowView.findViewById(R.id.user_subscription_row_title);
		TextView expirationDate = (TextView) rowView.findViewById(R.id.user_subscription_row_expiration_date);

		titleTextView.setText(subscriptionType.mTitle);

		setMarginToRow(rowView);

		expirationDate.setText(getString(R.string.expires_to, getFormattedDate(subscription.mTo)));

		handleDisplayCancelButton(subscription, rowView, subscriptionType.mGoogleProductId);
		tableLayout.addView(rowView);
	}

	private void setMarginToRow(View rowView) {
		// convert the bottom margin from density independent pixels to pixels
		float scale = PMXApplication.getDisplayMetrics().density;
		// Example: a density of 2.0 gives 40 px and 1.5 gives 30 px; the int cast truncates any
		// fraction.
		int dpAsPixels = (int) (ROW_BOTTOM_MARGIN * scale);

		TableLayout.LayoutParams params2 = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);

		params2.setMargins(0, 0, 0, dpAsPixels);
		rowView.setLayoutParams(params2);
	}

	private void handleDisplayCancelButton(final Subscription subscription, View rowView, String googleProductId) {
		// All three conditions must hold; otherwise the row shows only the state text.
		final boolean cancelButtonShouldBeShown = !Branding.isAmazonAppStore() &&
				!TextUtils.isEmpty(subscription.mCancellationUrl) &&
				isValidGoogleSubscription(googleProductId);
		if (cancelButtonShouldBeShown) {
			initCancelButton(subscription, rowView);
		} else {
			initStateTextView(subscription, rowView);
		}
	}

	/**
	 * Linear scan that returns true at the first info whose product id equals the given one, and
	 * false if none matches or the list is empty.
	 */
	private boolean isValidGoogleSubscription(String productId) {
		for (SubscriptionInfo info : mSubscriptionInfos) {
			if (Utils.equals(info.mProductId, productId)) {
				return true;
			}
		}
		return false;
	}

	private void initStateTextView(Subscription subscription, View rowView) {
		TextView stateTextView = (TextView) rowView.findViewById(R.id.activity_settings_subscription_state_text_view);
		stateTextView.setVisibility(View.VISIBLE);

		// A subscription that is cancelled but still listed is shown as expiring; otherwise it is
		// shown as valid.
		if (subscription.mIsCancelled) {
			stateTextView.setText(getString(R.string.subscription_expires));
		} else {
			stateTextView.setText(getString(R.string.subscription_valid));
		}
	}

	private void initCancelButton(final Subscription subscription, View rowView) {
		final Button cancelButton = (Button) rowView.findViewById(R.id.user_subscription_row_cancel_button);
		cancelButton.setVisibility(View.VISIBLE);

		// An already-cancelled subscription gets the disabled canceled state and no click
		// listener, so it cannot be cancelled twice.
		if (subscription.mIsCancelled) {
			setCancelButtonToCanceled(cancelButton);
		} else {
			setSubscriptionCancelListener(subscription, cancelButton);
		}
	}

	private void setSubscriptionCancelListener(final Subscription subscription, final Button cancelButton) {
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCancellationDialog(subscription, cancelButton);
			}
		});
	}

	private void showCancellationDialog(final Subscription subscription, final Button cancelButton) {
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button triggers cancellation; any other button leaves the
				// subscription unchanged.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Disabling the button first stops repeated taps from sending a second request
					// while this one is running.
					setCancelButtonToPending(cancelButton);
					sendCancellationRequest(subscription, cancelButton);
				}
			}
		};

		DialogHelper.showAlertDialog(mContext, R.string.alert_dialog_cancel_subscription_title, R.string.alert_dialog_cancel_subscription_message,
																R.string.ok, R.string.cancel, dialogListener);
	}

	private void sendCancellationRequest(Subscription subscription, Button cancelButton) {
		String url = subscription.mCancellationUrl;

		ServerHelper.sendSimplePostRequest(url, createCancelRequestListener(cancelButton));
	}

	private void setCancelButtonToPending(Button cancelButton) {
		cancelButton.setText(getString(R.string.please_wait));
		cancelButton.setEnabled(false);
	}

	private RequestListener<Reader> createCancelRequestListener(final Button cancelButton) {
		return new RequestListener<Reader>() {
			@Override
			public void onResponse(Reader response, int responseCode) {
				// Any response, whatever its responseCode, marks the button as canceled.
				setCancelButtonToCanceled(cancelButton);
			}

			@Override
			public void onResponseFailed(Exception exception) {
				// Re-enables the button so the user can retry after the failure toast.
				setCancelButtonToCancable(cancelButton);
				toastLong(R.string.toast_subscription_cancel_failed);
			}
		};
	}

	private void setCancelButtonToCanceled(Button cancelButton) {
		cancelButton.setText(getString(R.string.subscription_canceled));
		cancelButton.setTextColor(getResources().getColor(R.color.grey));
		cancelButton.setEnabled(false);
	}

	private void setCancelButtonToCancable(Button cancelButton) {
		cancelButton.setText(getString(R.string.cancel_subscription_button));
		cancelButton.setTextColor(getResources().getColor(R.color.text_color_light));
		cancelButton.setEnabled(true);
	}

	private String getFormattedDate(Date date) {
		try {
			return Utils.formatDate(date);
		} catch (InvalidObjectException exception) {
			Log.e(LOG_TAG, ":: getFormattedDate ::" + exception.getMessage());
			// Shown in place of the expiry date when formatting throws.
			return "n.a."; // display placeholder
		}
	}
}
