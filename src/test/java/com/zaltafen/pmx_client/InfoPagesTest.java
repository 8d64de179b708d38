/*
 * Drives the kiosk's information screens through the UI and checks what each opens. Links to other
 * apps are only recorded by Host, so the tests read their URL from the newest view intent, while
 * WebViewActivity and ImprintActivity are launched onto Host's back stack and inspected there.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.zaltafen.pmx_client.activities.ImprintActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.WebViewActivity;

import org.junit.Test;

import java.util.ArrayList;

/**
 * Jobs 39 and 40: the imprint with the profile's external links, the static HTML pages and the
 * logo link of the right menu.
 */
public class InfoPagesTest extends AppTestBase
{
    @Test
    public void imprintOpensTheProfilesLinksInTheBrowser()
    {
        MainActivity kiosk = openKiosk();
        click(kiosk, "☺");
        click(kiosk, "Imprint");
        // Host launches the imprint on a later turn, so the test waits for it to be on top rather
        // than checking at once.
        assertTrue(Host.runUntil(() -> Host.current() instanceof ImprintActivity, 5000));
        ImprintActivity imprint = (ImprintActivity) Host.current();

        View links = imprint.findViewById(R.id.external_links_container);
        tap(findText(links, "Privacy"));
        // A browser intent belongs to another package, so Host records it without starting
        // anything; lastStarted returns the newest one with the view action, which the next tap
        // replaces.
        assertEquals("http://127.0.0.1:18080/web/pages/privacy.html", Host.lastStarted(Intent.ACTION_VIEW).getDataString());
        tap(findText(links, "Imprint"));
        assertEquals("http://127.0.0.1:18080/web/pages/imprint.html", Host.lastStarted(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void staticPagesShowTheirHtmlAndTheLogoOpensTheShop()
    {
        MainActivity kiosk = openKiosk();
        click(kiosk, "☺");
        String[][] pages = {{"About", "<h1>About</h1>"}, {"Privacy", "<h1>Privacy</h1>"},
                {"Terms of use", "<h1>Terms</h1>"}, {"Contact", "<h1>Contact</h1>"}};
        for (String[] page : pages)
        {
            click(kiosk, page[0]);
            assertTrue(page[0], Host.current() instanceof WebViewActivity);
            WebView webView = Host.current().findViewById(R.id.activity_webview_webview);
            // The page's HTML is handed to the web view as data with a base URL, so its text is
            // read back from the shadow instead of from a loaded address.
            assertTrue(page[0], shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(page[1]));
            click(Host.current(), "⊗");
            assertTrue(Host.current() instanceof MainActivity);
        }

        ArrayList<View> logo = new ArrayList<>();
        kiosk.findViewById(R.id.right_menu_button_container).getRootView()
                .findViewsWithText(logo, "PMX Kiosk", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tap(logo.get(0));
        assertEquals("http://127.0.0.1:18080/shop", Host.lastStarted(Intent.ACTION_VIEW).getDataString());
    }
}
