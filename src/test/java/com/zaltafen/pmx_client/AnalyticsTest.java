/*
 * Starts the app by hand instead of through openKiosk, which declines the dialog. The test accepts
 * the usage statistics dialog shown after the help screen. It then reads Robolectric's captured
 * log lines under the FirebaseAnalytics tag to check that events are logged until the settings
 * switch turns analytics off.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaltafen.pmx_client.activities.HelpKioskActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.SettingsActivity;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 42: the analytics opt-in dialog of the first start (from the remote config defaults) and
 * the settings switch, both reaching Firebase analytics through FirebaseAnalyticsTracker.
 */
public class AnalyticsTest extends AppTestBase
{
    @Test
    public void acceptedOptInSendsEventsUntilTheSettingsSwitchTurnsThemOff()
    {
        Host.startFromLauncher();
        assertTrue(Host.runUntil(() -> Host.current() instanceof HelpKioskActivity, 30000));
        click(Host.current(), "Got it");
        assertTrue(Host.runUntil(() -> dialogShowing("Usage statistics"), 5000));
        clickInDialog("Allow");
        // After Allow, the kiosk is the current activity.
        MainActivity kiosk = (MainActivity) Host.current();
        assertTrue(PreferencesHelper.isAnalyticsEnabled());
        assertTrue(PreferencesHelper.didShowAnalyticsOptInDialog());
        assertTrue(sentToFirebase("open_application"));

        tap(kiosk.findViewById(R.id.kiosk_toolbar_right_menu_icon));
        click(kiosk, "Settings");
        assertTrue(sentToFirebase("kiosk_layer_settings"));
        SettingsActivity settings = (SettingsActivity) Host.current();
        click(settings, "Send anonymous usage statistics");
        assertFalse(PreferencesHelper.isAnalyticsEnabled());
        settings.finish();
        // Lets the finish take effect so the kiosk is in front again before "Share" is clicked.
        Host.step();
        click(kiosk, "Share");
        assertFalse(sentToFirebase("kiosk_layer_sharing"));
    }

    private static boolean sentToFirebase(String event)
    {
        // The space after the name keeps an event whose name begins with another event's name from
        // matching it.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith("logEvent: " + event + " "));
    }
}
