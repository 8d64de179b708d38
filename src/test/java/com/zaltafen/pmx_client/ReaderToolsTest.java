/*
 * Checks the reader's tools through the UI against the test server. It covers a bookmark on a
 * page, the text-mode article with its font size and speech, sharing and links from the
 * navigation, and the help screens of kiosk and reader. Each test opens the kiosk and a cover,
 * then taps buttons by their labels. It reads the outcome from views, toasts, the last intent
 * started with a given action, the WebView and speech shadows, or the database.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zaltafen.pmx_client.activities.HelpKioskActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.WebViewActivity;
import com.zaltafen.pmx_client.activities.reader.ArticleActivity;
import com.zaltafen.pmx_client.activities.reader.HelpReaderActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Locale;

/**
 * Reader jobs 18, 20, 25 and 26: bookmarking a page in the reader, the text-mode article, sharing
 * from the reader's navigation and the help screens of kiosk and reader.
 */
public class ReaderToolsTest extends AppTestBase
{
    /**
     * The store link that each share text ends with.
     */
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.zaltafen.pmx_client";

    @Test
    public void aBookmarkShowsTheIndicatorIsListedInTheBookmarksTabAndIsDeletedThere()
    {
        ReaderContainerActivity reader = openReader(openKiosk(), "City News January");
        // The edition's download finishes first, within 20000 ms, before the page is bookmarked.
        assertTrue(Host.runUntil(() -> reader.findViewById(R.id.reader_fragment_download_progress_bar).getVisibility() == View.GONE, 20000));
        TextView button = reader.findViewById(R.id.reader_fragment_pulldown_bookmark_button);
        View indicator = reader.findViewById(R.id.reader_fragment_bookmark_indicator);
        bookmarkPage(reader);
        assertTrue(Host.runUntil(() -> indicator.getVisibility() == View.VISIBLE, 5000));
        // Setting the bookmark shows the indicator and a toast.
        assertEquals("Bookmark added.", ShadowToast.getTextOfLatestToast());

        click(reader, "◀");
        click(reader, "☆");
        View list = reader.findViewById(R.id.reader_navigation_fragment_list_view);
        assertTrue(Host.runUntil(() -> findText(list, "Page 1") != null, 5000));
        // A long press on the entry shows the delete mark ⊗. The tap that follows deletes the
        // bookmark: the count drops to 0 and the empty message shows.
        longPress(findText(list, "Page 1"));
        assertNotNull(findText(list, "⊗"));
        tap(findText(list, "Page 1"));
        // After the delete, the bookmark button shows ☆ again and the indicator is GONE.
        assertTrue(Host.runUntil(() -> "☆".contentEquals(button.getText()) && indicator.getVisibility() == View.GONE, 5000));
        assertEquals(0, DatabaseHelper.getBookmarksCount());
        assertNotNull(findText(reader.getWindow().getDecorView(), "No bookmarks in this edition yet."));
    }

    @Test
    public void textHotzoneOpensTheArticleInTheTemplateWithItsFontSizeAndReadsItAloud()
    {
        ReaderContainerActivity reader = openReader(openKiosk(), "City News January");
        // The widgets test's helper returns the page's hotzones once the page and its hotzones are
        // shown, so the text hotzone can be tapped.
        assertTrue(Host.runUntil(() -> ReaderWidgetsTest.visibleHotzones(reader) != null, 20000));
        ReaderWidgetsTest.tapWidget(reader, WidgetType.TEXT);
        assertTrue(Host.runUntil(() -> Host.current() instanceof ArticleActivity, 5000));
        Activity article = Host.current();
        ShadowWebView web = shadowOf((WebView) article.findViewById(R.id.activity_article_webview));
        // The article is loaded as HTML data, ending with the template's style at the starting 18
        // px, then the title and body.
        assertTrue(web.getLastLoadDataWithBaseURL().data.endsWith("font-size:18px;line-height:1.5;color:#222222;background:#ffffff;"
                + "margin:16px;}img{max-width:100%;height:auto;}</style></head><body><h2>Harbour opens</h2>"
                + "<p>The new harbour bridge opened on Monday with a parade of boats.</p></body></html>"));
        // Each A+ or A− tap changes the size by 1 px and reloads the HTML. 18 goes to 19, then two
        // steps down give 17, which is also saved in the preferences.
        click(article, "A+");
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("font-size:19px"));
        click(article, "A−");
        click(article, "A−");
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("font-size:17px"));
        assertEquals(17, PreferencesHelper.getTextModeFontSize());

        // the speech engine finds its voice data, then connects
        Intent check = Host.lastStarted(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // Answering the voice-data check with a pass leads to a speech engine instance, whose init
        // callback is then fired with success by hand.
        shadowOf(article).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TextView button = article.findViewById(R.id.activity_article_text_to_speech_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        tap(button);
        // The spoken text is the title and body without markup; runs of whitespace are collapsed
        // before comparing.
        assertEquals("Harbour opens The new harbour bridge opened on Monday with a parade of boats.",
                speech.getLastSpokenText().trim().replaceAll("\\s+", " "));
        assertEquals(Locale.ENGLISH, speech.getCurrentLanguage());
        // After the tap, the button's label turns to ♫ within 2000 ms.
        assertTrue(Host.runUntil(() -> "♫".contentEquals(button.getText()), 2000));
    }

    @Test
    public void theEditionIsSharedByMailFacebookOrTheChooserAndSpecialInterestLinksOpen()
    {
        installMailApp();
        ReaderContainerActivity reader = openReader(openKiosk(), "City News January");
        click(reader, "◀");
        click(reader, "➦");

        click(reader, "E-mail");
        // The chooser wraps the real send intent in EXTRA_INTENT, so the subject and text are read
        // from there.
        Intent mail = Host.lastStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Read this", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I am reading City News January in PMX Kiosk: " + STORE_URL, mail.getStringExtra(Intent.EXTRA_TEXT));
        click(reader, "Share with…");
        Intent shared = Host.lastStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Reading City News January in PMX Kiosk: " + STORE_URL, shared.getStringExtra(Intent.EXTRA_TEXT));

        // Without the social app's package, the entry shows a toast and starts no send intent.
        // Once that package is installed, the same tap aims a send intent at it.
        click(reader, "Facebook");
        assertEquals("Facebook is not installed.", ShadowToast.getTextOfLatestToast());
        assertNull(Host.lastStarted(Intent.ACTION_SEND));
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(Host.app().getPackageManager()).installPackage(facebook);
        click(reader, "Facebook");
        assertEquals("com.facebook.katana", Host.lastStarted(Intent.ACTION_SEND).getPackage());

        View links = reader.findViewById(R.id.reader_navigation_fragment_list_view);
        // The special-interest links fill the same list view after the share entries, so the test
        // waits for them.
        assertTrue(Host.runUntil(() -> findText(links, "Example site") != null, 5000));
        // One link leaves the app as a VIEW intent; the other opens the app's web view activity
        // with its URL passed as an extra.
        click(reader, "Example site");
        assertEquals("https://www.example.com/", Host.lastStarted(Intent.ACTION_VIEW).getDataString());
        click(reader, "Weather");
        assertTrue(Host.current() instanceof WebViewActivity);
        assertEquals("http://127.0.0.1:18080/web/pages/weather.html", Host.current().getIntent().getStringExtra("intent_key_url"));
    }

    @Test
    public void helpScreensShowOnTheFirstOpenAndFromTheirButtons()
    {
        MainActivity kiosk = openKiosk(); // it waits for the kiosk's help of the first start and closes it
        click(kiosk, "☺");
        click(kiosk, "Help");
        assertTrue(Host.current() instanceof HelpKioskActivity);
        assertNotNull(findText(Host.current().getWindow().getDecorView(), "How the kiosk works"));
        click(Host.current(), "Got it");
        assertTrue(Host.runUntil(() -> Host.current() == kiosk, 5000));

        ReaderContainerActivity reader = openReader(kiosk, "City News January");
        // The reader's help was started once, on this first open.
        assertEquals(1, readerHelps());
        click(reader, "◀");
        click(reader, "ⓘ");
        assertTrue(Host.current() instanceof HelpReaderActivity);
        assertNotNull(findText(Host.current().getWindow().getDecorView(), "How to read"));
        click(Host.current(), "⊗");
        assertTrue(Host.runUntil(() -> Host.current() == reader, 5000));

        // the reader's help shows on its first open only
        click(reader, "←");
        assertTrue(Host.runUntil(() -> Host.current() == kiosk, 5000));
        openReader(kiosk, "City News January");
        // The count of 2 is the first open's help plus the ⓘ tap; the second open adds none.
        assertEquals(2, readerHelps());
    }

    private static long readerHelps()
    {
        // Counts every recorded start of the reader help activity; intents with no component are
        // skipped.
        return Host.sStartedActivities.stream().filter(intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(HelpReaderActivity.class.getName())).count();
    }
}
