/*
 * Checks each entry of the sharing screen reached from the kiosk's "☺" menu. After a click the
 * test reads the intent that Host recorded last for that action, and unwraps chooser intents
 * through EXTRA_INTENT. A mail app and the Facebook package are put on the device first, so the
 * e-mail and Facebook intents have apps to go to. The special-interest links come from the profile
 * and appear later, so the test waits for them. One link leaves the app through ACTION_VIEW, while
 * the other opens the app's own WebViewActivity with the page's URL in an extra.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.SharingActivity;
import com.zaltafen.pmx_client.activities.WebViewActivity;

import org.junit.Test;

/**
 * Job 38: sharing the app from the right menu: the share chooser, the e-mail, Facebook and the
 * special-interest links of the profile.
 */
public class SharingTest extends AppTestBase
{
    /**
     * The store link every share text ends with; the Facebook share carries it alone, without the
     * sentence before it.
     */
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.zaltafen.pmx_client";

    @Test
    public void shareButtonsAndSpecialInterestLinksOpenTheirApps()
    {
        installMailAppAndFacebook();
        MainActivity kiosk = openKiosk();
        click(kiosk, "☺");
        click(kiosk, "Share");
        assertTrue(Host.runUntil(() -> Host.current() instanceof SharingActivity, 5000));
        SharingActivity sharing = (SharingActivity) Host.current();

        click(sharing, "Share with…");
        // The plain share goes through a chooser, so the inner intent is read from EXTRA_INTENT.
        Intent shared = Host.lastStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", shared.getType());
        assertEquals("I read my magazines with PMX Kiosk: " + STORE_URL, shared.getStringExtra(Intent.EXTRA_TEXT));

        click(sharing, "E-mail");
        Intent mail = Host.lastStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        // The e-mail entry sends the same text as the plain share, but as text/html and with a
        // subject.
        assertEquals("text/html", mail.getType());
        assertEquals("Read this", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I read my magazines with PMX Kiosk: " + STORE_URL, mail.getStringExtra(Intent.EXTRA_TEXT));

        click(sharing, "Facebook");
        // The Facebook share goes straight to that package as ACTION_SEND, with no chooser around
        // it.
        Intent facebook = Host.lastStarted(Intent.ACTION_SEND);
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals(STORE_URL, facebook.getStringExtra(Intent.EXTRA_TEXT));

        ListView links = sharing.findViewById(R.id.special_interests_list);
        // The links list fills in later, so the test waits up to 5000 for the first link.
        assertTrue(Host.runUntil(() -> findText(links, "Example site") != null, 5000));
        click(sharing, "Example site");
        assertEquals("https://www.example.com/", Host.lastStarted(Intent.ACTION_VIEW).getDataString());
        click(sharing, "Weather");
        // "Weather" stays inside the app, and the page to load is passed under the
        // "intent_key_url" extra.
        assertTrue(Host.current() instanceof WebViewActivity);
        assertEquals("http://127.0.0.1:18080/web/pages/weather.html", Host.current().getIntent().getStringExtra("intent_key_url"));
    }

    /** The device has an e-mail app and the Facebook app. */
    private static void installMailAppAndFacebook()
    {
        installMailApp();
        // A PackageInfo with only the package name is enough for Robolectric's package manager
        // shadow to list the app as installed.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(Host.app().getPackageManager()).installPackage(facebook);
    }
}
