/*
 * Builds the right-hand menu and decides which of its buttons are shown. onCreateView inflates the
 * layout and sets each button's visibility from branding flags, the database and the device type.
 * Only after that does it give a top divider to the first visible button, so the divider depends
 * on visibility already being set. onResume later refreshes the sign-in label and the review
 * buttons, which read mLayout and so need onCreateView to have run first.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.views.IconButton;

public class RightMenuFragment extends Fragment {

	private View mLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayout = inflater.inflate(R.layout.right_menu_fragment, container, false);
		applyBrandingSettings();
		handleTopDividerVisibility();
		return mLayout;
	}


	/**
	 * The imprint and subscription buttons become GONE when off. The other buttons take whatever
	 * visibility Branding.getVisibilityForBoolean returns for their flag key.
	 */
	private void applyBrandingSettings() {
		handleImprintButtonVisibility();
		handleReviewButtonVisibility();
		setVisibility(mLayout.findViewById(R.id.right_menu_subscription_button), getSubscriptionButtonVisibility());
		setVisibility(mLayout.findViewById(R.id.right_menu_restore_button), Branding.getVisibilityForBoolean("restore_enabled"));
		setVisibility(mLayout.findViewById(R.id.right_menu_help_button), Branding.getVisibilityForBoolean("help_enabled"));
		setVisibility(mLayout.findViewById(R.id.right_menu_signing_button), Branding.getVisibilityForBoolean("sign_in_enabled"));
		setVisibility(mLayout.findViewById(R.id.right_menu_voucher_button), Branding.getVisibilityForBoolean("voucher_enabled"));
		setVisibility(mLayout.findViewById(R.id.right_menu_sharing_button), Branding.getVisibilityForBoolean("sharing_enabled"));
		setVisibility(mLayout.findViewById(R.id.right_menu_static_html_button), Branding.getVisibilityForBoolean("static_html_enabled"));
		setVisibility(mLayout.findViewById(R.id.right_menu_static_html_2_button), Branding.getVisibilityForBoolean("static_html_2_enabled"));
		setVisibility(mLayout.findViewById(R.id.right_menu_static_html_3_button), Branding.getVisibilityForBoolean("static_html_3_enabled"));
		setVisibility(mLayout.findViewById(R.id.right_menu_static_html_4_button), Branding.getVisibilityForBoolean("static_html_4_enabled"));
	}

	/**
	 * Calling this after creation does not rerun handleTopDividerVisibility, so the divider stays
	 * where it was first placed.
	 */
	public void handleImprintButtonVisibility() {
		setVisibility(mLayout.findViewById(R.id.right_menu_imprint_button), getImprintButtonVisibility());
	}

	/**
	 * Unless stories-only mode is on, exactly one review view is shown: on a phone the plain
	 * button, on a tablet the tablet layout. With stories-only on, both are GONE.
	 */
	private void handleReviewButtonVisibility() {
		boolean isStoriesOnlyEnabled = Branding.getBoolean("stories_only_enabled");
		boolean isTablet = getResources().getBoolean(R.bool.is_tablet);

		mLayout.findViewById(R.id.right_menu_review_button).setVisibility(!isStoriesOnlyEnabled && !isTablet ? View.VISIBLE : View.GONE);
		mLayout.findViewById(R.id.right_menu_review_button_layout).setVisibility(!isStoriesOnlyEnabled && isTablet ? View.VISIBLE : View.GONE);
	}

	private int getImprintButtonVisibility() {
		return DatabaseHelper.hasExternalLinks() ? View.VISIBLE : View.GONE;
	}

	private int getSubscriptionButtonVisibility() {
		return Branding.shouldShowSubscriptionButton()
				? View.VISIBLE
				: View.GONE;
	}

	private void setVisibility(View view, int visibility) {
		view.setVisibility(visibility);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// State is deliberately not saved.
	}

	/**
	 * Children are walked in layout order, and only the first IconButton that is VISIBLE gets a
	 * top divider. Other views and hidden buttons are skipped, and if no button is visible no
	 * divider is shown.
	 */
	private void handleTopDividerVisibility() {
		LinearLayout linearLayout = (LinearLayout) mLayout.findViewById(R.id.right_menu_button_container);

		for (int i = 0; i < linearLayout.getChildCount(); i++) {
			View view = linearLayout.getChildAt(i);
			if (view instanceof IconButton) {
				IconButton button = (IconButton) view;
				if (button.getVisibility() == View.VISIBLE) {
					button.showTopDivider();
					break;
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshLoginButtonText();
		handleReviewButtonVisibility();
	}

	/**
	 * The label follows the stored login state: logout text when logged in, login-and-register
	 * text otherwise. Running this from onResume shows a change made while the fragment was
	 * paused.
	 */
	public void refreshLoginButtonText() {
		IconButton signInButton = (IconButton) mLayout.findViewById(R.id.right_menu_signing_button);
		int signingButtonTextResId = PreferencesHelper.isUserLoggedIn() ? R.string.button_text_logout : R.string.button_text_login_and_register;
		signInButton.setText(getString(signingButtonTextResId));
	}
}
