/*
 * Dialog-style activity whose only job is to show a new ReviewFragment when created.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.ReviewFragment;

public class ReviewActivity extends BaseDialogActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		replaceFragment();
	}
	
	private void replaceFragment()
	{
		replaceFragment(new ReviewFragment());
	}
}
