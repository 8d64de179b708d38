/*
 * Dialog-style sharing screen showing a SharingFragment, with click handlers for Facebook, mail
 * and general sharing.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.SharingFragment;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;
import com.zaltafen.pmx_client.utils.ottoevents.FacebookShareEvent;

public class SharingActivity extends BaseDialogActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		replaceFragment(new SharingFragment());
	}
	
	public void onClickShareFacebook(View view)
	{
		// Facebook sharing is handed to a bus subscriber and, unlike the other two handlers, logs
		// no analytics event here.
		EventBusProvider.getInstance().post(new FacebookShareEvent());
	}
	
	public void onClickShareMail(View view)
	{
		ActivityLauncher.launchMailForAppSharing(this);
		
		// Logged with the kiosk context after the mail share has been launched.
		AnalyticsHelper.logEvent(
				"share_email",
				"kiosk");
	}
	
	public void onClickShareAll(View view)
	{
		ActivityLauncher.launchAppSharing(this);
		
		// Uses the same kiosk context as mail sharing, so the two can be compared in analytics.
		AnalyticsHelper.logEvent(
				"share_all",
				"kiosk");
	}
}
