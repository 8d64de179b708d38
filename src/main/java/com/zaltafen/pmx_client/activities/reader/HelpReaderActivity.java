/*
 * Shows the reader's help screen full-screen with black system bars and the reader's orientation
 * rule, then hides each help section whose feature is turned off by the branding settings. Closing
 * the screen just finishes the activity.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseActivity;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.UiUtils;

public class HelpReaderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag is set before setContentView so the window is already full-screen
        // when the layout is first drawn.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        UiUtils.setStatusAndNavigationBarColorIfAboveKitkat(this, Color.BLACK);
        UiUtils.applyReaderScreenOrientation(this);
        setContentView(R.layout.help_reader_layout);
        applyBrandingSettings();
    }

    private void applyBrandingSettings() {
        // The bookmarks hint uses a visibility derived from two branding keys together, while the
        // purchase hint uses the in-app purchase check directly, so it is either VISIBLE or GONE.
        setVisibility(findViewById(R.id.help_reader_bookmarks), Branding.getVisibilityForBooleanAnd("bookmarks_enabled", "filter_menu_enabled"));
        setVisibility(findViewById(R.id.help_reader_image_gallery), Branding.getVisibilityForBoolean("reader_image_gallery_enabled"));
        setVisibility(findViewById(R.id.help_reader_search), Branding.getVisibilityForBoolean("search_enabled"));
        setVisibility(findViewById(R.id.help_reader_sharing), Branding.getVisibilityForBoolean("sharing_enabled"));
        setVisibility(findViewById(R.id.help_reader_purchase), Branding.isInAppPurchaseEnabled() ? View.VISIBLE : View.GONE);
    }

    private void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    public void onClickCloseHelp(View view) {
        finish();
    }
}
