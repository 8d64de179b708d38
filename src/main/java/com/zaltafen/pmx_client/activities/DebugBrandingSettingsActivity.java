/*
 * Activity that only inflates the debug_settings layout; SettingsActivity opens it for a result
 * and restarts the app when it returns.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseActivity;

public class DebugBrandingSettingsActivity extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.debug_settings);
	}
}
