/*
 * Dialog-style activity that shows a new ImprintFragment through the base class replaceFragment
 * each time it is created, keeping the fragment in a field.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.ImprintFragment;

public class ImprintActivity extends BaseDialogActivity
{
	private ImprintFragment mImprintFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mImprintFragment = new ImprintFragment();
		replaceFragment(mImprintFragment);
	}
}
