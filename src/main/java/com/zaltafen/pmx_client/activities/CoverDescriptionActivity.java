/*
 * Dialog-style activity that shows a cover description passed in through the
 * INTENT_EXTRA_DESCRIPTION intent extra.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.CoverDescriptionFragment;

public class CoverDescriptionActivity extends BaseDialogActivity {
    public static final String INTENT_EXTRA_DESCRIPTION = "intent_extra_cover_description";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        replaceFragment();
    }

    private void replaceFragment() {
        // If the launching intent lacks the extra, getStringExtra yields null and that null is
        // handed to the fragment.
        replaceFragment(
                CoverDescriptionFragment.instantiateWithDescription(this,
                        getIntent().getStringExtra(INTENT_EXTRA_DESCRIPTION)
                )
        );
    }
}
