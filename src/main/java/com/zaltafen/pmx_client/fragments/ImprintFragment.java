/*
 * Imprint screen that adds one button per external link stored in the database and opens that
 * link's URL in an external browser on tap. onCreateView keeps the inflater for initViews, which
 * inflates each button from a shared layout.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.profile.ExternalLink;
import com.zaltafen.pmx_client.utils.ActivityLauncher;

import java.util.List;

public class ImprintFragment extends BaseFragment {

    private LayoutInflater mInflater;

    private List<ExternalLink> mExternalLinks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because initViews inflates one button per link with it.
        mInflater = inflater;
        View rootView = mInflater.inflate(R.layout.imprint_fragment_layout, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        mExternalLinks = DatabaseHelper.getExternalLinks();

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.external_links_container);
        for (ExternalLink link : mExternalLinks) {
            // Inflated with no parent, so layout parameters from the XML are not applied;
            // setSubscriptionButtonLayoutParams supplies them.
            Button button = (Button) mInflater.inflate(R.layout.rounded_active_button, null);
            // A null inflate result skips that link.
            if(button != null) {
                initButton(link, button);
                layout.addView(button);
            }
        }
    }

    private void initButton(final ExternalLink link, Button button) {
        button.setText(link.mTitle);
        setSubscriptionButtonLayoutParams(button);
        setSubscriptionButtonOnClickListener(button, link);
    }

    private void setSubscriptionButtonLayoutParams(Button button) {
        // 3dp in pixels, truncated: density 2.0 gives 6 and density 1.5 gives 4.
        int dp = (int) (3 * PMXApplication.getDisplayMetrics().density); // i.e. * 3dp
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(dp, dp, dp, dp);
        button.setLayoutParams(layoutParams);
    }

    private void setSubscriptionButtonOnClickListener(Button button, final ExternalLink link) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // link is final so the click listener can read its mLink when the button is
                // tapped.
                ActivityLauncher.launchExternalBrowser(mContext, link.mLink);
            }
        });
    }
}
