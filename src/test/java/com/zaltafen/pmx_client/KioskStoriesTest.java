/*
 * The stories grid is opened from the kiosk toolbar, and a story is followed into the article
 * slider, checking the grid's refresh, its section filter in the left menu and what the page's
 * links start. Links are not tapped in the web view. links fetches the article HTML from the
 * server URL and takes each href with a regular expression, and each link is then passed to the
 * slider's WebViewClient.shouldOverrideUrlLoading. A true result there means the client handled
 * the link itself. shownPage finds the visible slider page by matching a child's left edge to the
 * pager's scroll offset.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.reader.HelpReaderActivity;
import com.zaltafen.pmx_client.mvpviews.articles.ArticlesSliderActivity;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 10: the stories grid, its sections in the left menu, the article slider and its links. */
public class KioskStoriesTest extends AppTestBase
{
    @Test
    public void storiesShowBySectionAndTheSlidersLinksOpenTheReaderAndMail() throws Exception
    {
        MainActivity kiosk = openKiosk();
        click(kiosk, "☰");
        View grid = kiosk.findViewById(R.id.fragment_articles_grid);
        assertTrue(Host.runUntil(() -> findText(grid, "Harbour bridge opens") != null, 5000));
        assertNotNull(findText(grid, "Film festival winners"));
        assertNotNull(findText(kiosk.findViewById(R.id.kiosk_toolbar_container), "▦"));

        // pulling the grid down asks the server again
        long asked = mServer.getRequests().stream().filter(r -> r.endsWith("/articles.json")).count();
        View refresh = kiosk.findViewById(R.id.fragment_articles_swipe_refresh_layout);
        // A downward drag from 10 to 400 pixels inside the refresh layout.
        drag(refresh, 100, 10, 100, 400);
        assertTrue(Host.runUntil(() -> mServer.getRequests().stream().filter(r -> r.endsWith("/articles.json")).count() > asked, 5000));

        // the left menu lists the sections; one shows only its stories
        click(kiosk, "≡");
        click(kiosk, "Sport");
        assertTrue(Host.runUntil(() -> findText(grid, "Harbour bridge opens") == null, 3000));
        assertNotNull(findText(grid, "Cup final in extra time"));

        // a story opens in the slider
        click(kiosk, "Marathon route announced");
        assertTrue(Host.runUntil(() -> Host.current() instanceof ArticlesSliderActivity, 3000));
        ViewPager slider = Host.current().findViewById(R.id.activity_articles_slider_view_pager);
        String url = mServer.getRootUrl() + "/web/articles/a4.html";
        // The Robolectric shadow records the URL the shown web view last loaded, here a4.html.
        assertTrue(Host.runUntil(() -> shownPage(slider) != null && url.equals(shadowOf(shownPage(slider)).getLastLoadedUrl()), 3000));

        // the user taps the page's links: mailto opens an e-mail app, pmx:// the edition's page
        WebView page = shownPage(slider);
        WebViewClient client = shadowOf(page).getWebViewClient();
        List<String> links = links(url);
        assertEquals(2, links.size());
        // The mailto link is second in the page and is tried first; one host step then lets its
        // chooser start.
        assertTrue(client.shouldOverrideUrlLoading(page, links.get(1)));
        Host.step();
        Intent mail = Host.lastStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"sport@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        assertTrue(client.shouldOverrideUrlLoading(page, links.get(0)));
        assertTrue(Host.runUntil(() -> Host.current() instanceof HelpReaderActivity, 10000));
        Host.current().finish();
        assertTrue(Host.runUntil(() -> Host.current() instanceof ReaderContainerActivity, 3000));
        View reader = Host.current().findViewById(R.id.reader_fragment_pulldown_layout);
        assertTrue(Host.runUntil(() -> findText(reader, "Page 3") != null, 10000));
        assertNotNull(findText(reader, "City News March"));
    }

    /** The web view of the slider's page the user sees. */
    private static WebView shownPage(ViewPager slider)
    {
        for (int i = 0; i < slider.getChildCount(); i++)
        {
            if (slider.getChildAt(i).getLeft() == slider.getScrollX())
            {
                return slider.getChildAt(i).findViewById(R.id.fragment_article_webview);
            }
        }
        // Null while no child lines up with the scroll offset; callers wait with Host.runUntil.
        return null;
    }

    /** The links of a web page, in page order. */
    private static List<String> links(String url) throws Exception
    {
        List<String> links = new ArrayList<>();
        try (InputStream in = new URL(url).openStream())
        {
            // Only double-quoted href values are taken, in the order they occur in the page.
            Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (href.find())
            {
                links.add(href.group(1));
            }
        }
        return links;
    }
}
