/*
 * Dialog-style login screen that picks its login fragment from branding and reacts to Otto bus
 * events while in the foreground. It subscribes in onResume and unsubscribes in onPause, so events
 * posted while it is paused are not delivered here. A register request swaps this screen for
 * RegisterActivity, and a successful user request closes it.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.signing.LoginFragment;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;
import com.zaltafen.pmx_client.utils.ottoevents.ShowRegisterFragmentEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.squareup.otto.Subscribe;

public class LoginActivity extends BaseDialogActivity
{	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		replaceFragment();
	}
	
	private void replaceFragment()
	{
		// With registration disabled the fragment is built without its register button.
		if (Branding.getBoolean("registration_enabled"))
			replaceFragment(new LoginFragment());
		else
			replaceFragment(LoginFragment.instantiateWithoutRegisterButton());	
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		tryRegisterEventBus();
	}
	
	@Subscribe
	public void onShowRegisterFragment(ShowRegisterFragmentEvent event)
	{
		// Opens RegisterActivity titled with the register text and user icon, then finishes so the
		// login screen is not left beneath it.
		startActivity(getDialogIntent(RegisterActivity.class,
				getString(R.string.button_text_register),
				getString(R.string.icon_user)
				));
		finish();
		
		AnalyticsHelper.logEvent("kiosk_layer_register");
	}
	
	@Subscribe
	public void onUserRequestSuccess(UserRequestSuccessEvent event)
	{
		finish();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		tryUnregisterEventBus();
	}
}
