package com.zaltafen.pmx_client.mvpviews.lockscreen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseActivity;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;

/**
 * Shown when free reading ends away from a place: tells the user so and offers the branding's
 * out-of-range action URL, opened in the browser.
 */
public class LockScreenActivity extends BaseActivity {

    private String mActionUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen);
        // A missing key gives "", which hides the button below. The URL is read before
        // initActionButton because that method depends on it.
        mActionUrl = Branding.getString("free_reading_out_of_range_action_url");
        initActionButton();
        // Logged on every onCreate, so a recreated activity logs the event again.
        AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_FREE_READING_SHOW_LOCKSCREEN);
    }

    private void initActionButton() {
        View actionButton = findViewById(R.id.activity_lock_screen_action_button);
        // Without a URL in the branding there is nothing to offer, so only the text shows.
        if (TextUtils.isEmpty(mActionUrl)) {
            actionButton.setVisibility(View.GONE);
            return;
        }
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAction();
            }
        });
    }

    private void onClickAction() {
        // Logged before the browser opens, so the tap is counted even if no browser handles the
        // URL.
        AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_FREE_READING_LOCKSCREEN_TAP_UNLOCK);
        Utils.openExternalBrowser(this, mActionUrl);
    }
}
