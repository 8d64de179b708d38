/*
 * Help screen for the kiosk that shows one help entry per feature and hides entries whose feature
 * is switched off in Branding. onCreate sets black system bars, inflates the layout and only then
 * applies the visibility rules, so every view looked up here comes from help_kiosk_layout. Most
 * rules map a single branding flag to VISIBLE or GONE, while a few combine flags or also consult
 * the database.
 */
package com.zaltafen.pmx_client.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.views.HelpDescriptionItem;

public class HelpKioskActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		UiUtils.setStatusAndNavigationBarColorIfAboveKitkat(
				this,
				Color.BLACK);
        
		setContentView(R.layout.help_kiosk_layout);
		
		applyBrandingSettings();
	}
	
	private void applyBrandingSettings()
	{
		// The bookmarks entry needs both bookmarks_enabled and filter_menu_enabled.
		setVisibility(findViewById(R.id.help_kiosk_bookmarks),
				Branding.getVisibilityForBooleanAnd(
						"bookmarks_enabled",
						"filter_menu_enabled"
					)
				);
		
		setVisibility(findViewById(R.id.help_kiosk_categories),
				getCategoryHelpEntryVisibility()
				);
		
		setVisibility(findViewById(R.id.help_kiosk_downloaded),
				Branding.getVisibilityForBoolean(
						"filter_menu_enabled"
						)
				);
		
		applySigningSettings();
		
		setVisibility(findViewById(R.id.help_kiosk_subscription),
				getVisibityForSubscriptions());
		
		setVisibility(findViewById(R.id.help_kiosk_voucher),
				Branding.getVisibilityForBoolean(
						"voucher_enabled"
						)
				);
		
		setVisibility(findViewById(R.id.help_kiosk_sharing),
				Branding.getVisibilityForBoolean(
						"sharing_enabled"
						)
				);
		
		setVisibility(findViewById(R.id.help_kiosk_restore),
				Branding.getVisibilityForBoolean(
						"restore_enabled"
						)
				);
		
		// The issues icon follows the same filter_menu_enabled flag as the downloaded entry.
		setVisibility(findViewById(R.id.help_kiosk_issues_icon),
				Branding.getVisibilityForBoolean(
						"filter_menu_enabled"
						)
				);
	}
	
	private int getCategoryHelpEntryVisibility()
	{
		// Shown only when the filter menu is on and at least one category is stored; with zero
		// categories the entry is GONE even if the menu is enabled.
		return (Branding.getBoolean(
				"filter_menu_enabled"
				) && DatabaseHelper.getCategoriesCount() > 0) ?
						View.VISIBLE : View.GONE;
	}
	
	private void applySigningSettings()
	{
		HelpDescriptionItem descItem = (HelpDescriptionItem)
				findViewById(R.id.help_kiosk_signing);
		
		setVisibility(descItem,
				Branding.getVisibilityForBoolean(
						"sign_in_enabled"
						)
				);
		
		// Switches between login-and-register and login-only help text on registration_enabled;
		// the text is set even when the item itself is hidden.
		descItem.setDescriptionText(Branding.getBoolean(
				"registration_enabled"
				) ?
				R.string.help_kiosk_signing_login_and_register
				:
				R.string.help_kiosk_signing_login);
	}
	
	private int getVisibityForSubscriptions()
	{
		return Branding.shouldShowSubscriptionButton() ?
				View.VISIBLE : View.GONE;
	}
	
	private void setVisibility(View view, int visibility)
	{
		view.setVisibility(visibility);
	}
	
	/**
	 * Takes a View to match the signature Android uses for onClick handlers; closing the help
	 * screen just finishes the activity.
	 */
	public void onClickCloseHelp(View view)
	{
		finish();
	}
}
