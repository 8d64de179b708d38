/*
 * Shows special interests loaded asynchronously from the database as a list and opens each tapped
 * entry's URI in an external or internal browser. onCreateView inflates the layout, starts the
 * database load and hides the sharing container and its email and Facebook buttons according to
 * branding flags. The fragment is on the event bus only between onResume and onPause, so a
 * FacebookShareEvent triggers a Facebook wall post only while it is resumed. A failing post shows
 * a toast instead of propagating.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.FacebookException;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.ToolbarSpecialInterestsAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.FacebookShareHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;
import com.zaltafen.pmx_client.utils.ottoevents.FacebookShareEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

public class SharingFragment extends BaseFragment{

    /***********************************************************************************************
     * SECTION: LifeCycle
     **********************************************************************************************/

    /**
     * Default constructor.
     */
    public SharingFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Register event bus.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the @Subscribe handler below receives events
        // only while the fragment is in the foreground.
        tryRegisterEventBus();
    }

    /**
     * Unregisters event bus.
     */
    @Override
    public void onPause() {
        super.onPause();
        tryUnregisterEventBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sharing_fragment_layout, container, false);
        initListViewAsync(view);
        applyBrandingSettings(view);
        return view;
    }

    /**
     * Fetches the special interests from {@link AsyncDatabaseHelper} and displays them in the {@code ListView}.
     */
    private void initListViewAsync(final View view) {

        // The list is filled only when the database task finishes, so until then the ListView in
        // the captured view has no adapter.
        AsyncDatabaseHelper.getSpecialInterests(new AutomaticInvokerTaskListener<List<SpecialInterest>>() {
            @Override
            public void onTaskFinished(List<SpecialInterest> result) {
                initListView(result, view);
            }
        });
    }

    private void initListView(final List<SpecialInterest> specialInterests, View view) {
        ListView listView = (ListView) view.findViewById(R.id.special_interests_list);

        listView.setAdapter(new ToolbarSpecialInterestsAdapter(mContext, specialInterests));
        // The same list handed to the adapter is captured here, and the clicked position is used
        // directly as an index into it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleOpenSpecialInterestLink(specialInterests.get(position));
            }
        });
    }

    private void handleOpenSpecialInterestLink(SpecialInterest specialInterest) {
        // External links go to the outside browser app, all others to the in-app browser, both
        // with the interest's URI.
        if(specialInterest.isExternalLink()) {
            Utils.openExternalBrowser(mContext, specialInterest.mUri);
        } else {
            Utils.openInternalBrowser(mContext, specialInterest.mUri);
        }
    }

    private void applyBrandingSettings(View view) {
        // Each flag is applied to its own view, so the email or Facebook button can be hidden
        // while the surrounding container stays visible.
        setVisibility(view.findViewById(R.id.sharing_container), Branding.getVisibilityForBoolean("sharing_enabled"));
        setVisibility(view.findViewById(R.id.sharing_fragment_email_button), Branding.getVisibilityForBoolean("sharing_email_enabled"));
        setVisibility(view.findViewById(R.id.sharing_fragment_facebook_button), Branding.getVisibilityForBoolean("sharing_facebook_enabled"));
    }

    private void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    @Subscribe
    public void onClickFacebookSharing(FacebookShareEvent event) {
        trySendFacebookShareIntent();
    }

    private void trySendFacebookShareIntent() {
        try {
            postOnFacebookWall();
            // Logged only when the post call returned without throwing, so failed shares are not
            // counted.
            AnalyticsHelper.logEvent("share_facebook", "kiosk");
        } catch (Exception e) {
            toastLong(R.string.toast_facebook_not_installed);
        }
    }

    private void postOnFacebookWall() throws FacebookException, CoverNotFoundException {
        new FacebookShareHelper().postOnFacebookWall(getActivity());
    }
}
