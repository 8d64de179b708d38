/*
 * Dialog-style registration screen showing a RegisterFragment. Like the login screen, it listens
 * on the event bus only between onResume and onPause and closes itself when a
 * UserRequestSuccessEvent arrives.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.signing.RegisterFragment;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.squareup.otto.Subscribe;

public class RegisterActivity extends BaseDialogActivity
{
	private RegisterFragment mRegisterFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mRegisterFragment = new RegisterFragment();
		
		replaceFragment(mRegisterFragment);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		tryRegisterEventBus();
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
