/*
 * Dialog-style settings screen hosting a SettingsFragment, with a path into the debug branding
 * screen. Returning from that screen relaunches the app from the splash screen, and dismissing the
 * dialog first undoes a pending seek-bar change.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.SettingsFragment;

public class SettingsActivity extends BaseDialogActivity
{
	public static final int DEBUG_REQUEST_CODE = 666;

	private SettingsFragment mSettingsFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mSettingsFragment = new SettingsFragment();
		
		replaceFragment(mSettingsFragment);
	}
	
	public void onClickBrandingAndi(View v)
	{
		Intent intent = new Intent(this, DebugBrandingSettingsActivity.class);
		
		startActivityForResult(intent, DEBUG_REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		restartAppIfNeeded(requestCode);
	}
	
	private void restartAppIfNeeded(int requestCode)
	{
		// Any result for DEBUG_REQUEST_CODE triggers the restart, whatever the result code.
		// CLEAR_TOP with NEW_TASK brings up SplashScreenActivity and clears any activities above
		// it if it is already in the task.
		if(requestCode == DEBUG_REQUEST_CODE)
        {
        	Intent intent = new Intent(this, SplashScreenActivity.class);
        	
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
        	
        	startActivity(intent);
        }
	}
	
	@Override
	protected void onDismissDialog()
	{
		// While the editions-count seek bar is reported as touched, a dismiss only resets it and
		// keeps the dialog open; otherwise the base class dismisses.
		if(mSettingsFragment.isEditionsCountSeekBarTouched())
			mSettingsFragment.resetEditionsCountSeekBar();
		else
			super.onDismissDialog();
	}
}
