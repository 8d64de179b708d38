/*
 * Checks what a tap on each kind of hotzone opens, the download of a single page on demand, and
 * where a hotzone lies on the page. Taps go to the window at the hotzone's centre, found through
 * visibleHotzones: the container at screen x 0 whose page image has a drawable. So a tap only
 * reaches widgets on the page in view. Moving between pages uses swipeToNextPage or the page link,
 * and each waits until the pager has settled on the expected item and the new page's hotzones are
 * ready. After a page-link jump the pull-down bar must be closed, or the next hotzone tap is used
 * up.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.RectF;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.SettingsActivity;
import com.zaltafen.pmx_client.activities.reader.ImageClippingActivity;
import com.zaltafen.pmx_client.activities.reader.ImageGalleryActivity;
import com.zaltafen.pmx_client.activities.reader.WebViewWidgetActivity;
import com.zaltafen.pmx_client.activities.reader.WidgetActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.mvpviews.hotzonescontainer.HotzonesContainerLayout;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.AspectRatioVideoView;
import com.zaltafen.pmx_client.views.hotzone.HotzoneView;
import com.zaltafen.pmx_client.views.hotzone.WidgetIconView;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import uk.co.senab.photoview.PhotoView;

/**
 * Reader jobs 21 to 24: what a tap on a hotzone opens (image gallery and clipping, HTML, URL,
 * mail, page and deep-link widgets, audio and video) and the download of a single page on demand;
 * and the rule that a hotzone lies over its widget control on the page as shown.
 */
public class ReaderWidgetsTest extends AppTestBase
{
    @Test
    public void imageHotzoneOpensTheGalleryOfTheEditionsImages()
    {
        // Passing true waits for the first page with its hotzones; the image widget is on the next
        // page.
        ReaderContainerActivity reader = openReader(openKiosk(), "City News January", true);
        swipeToNextPage(reader);
        tapWidget(reader, WidgetType.IMAGE);
        assertTrue(Host.runUntil(() -> Host.current() instanceof ImageGalleryActivity, 5000));
        Activity gallery = Host.current();
        ViewPager images = gallery.findViewById(R.id.activity_image_gallery_view_pager);
        TextView caption = gallery.findViewById(R.id.activity_image_gallery_singleline_caption);
        // The gallery's adapter and caption arrive after the activity starts. It holds two images,
        // starting at "Town hall".
        assertTrue(Host.runUntil(() -> images.getAdapter() != null && "Image: Town hall".contentEquals(caption.getText()), 5000));
        assertEquals(2, images.getAdapter().getCount());

        // A right-to-left drag moves the gallery to its second image, and the caption follows.
        drag(images, images.getWidth() - 10, images.getHeight() / 2f, 10, images.getHeight() / 2f);
        assertTrue(Host.runUntil(() -> "Image: Pictures of the week".contentEquals(caption.getText()), 5000));
        assertEquals(1, images.getCurrentItem());
    }

    @Test
    public void clippingHotzoneCutsTheClippingOutOfThePageAndShowsIt()
    {
        ReaderContainerActivity reader = openReader(openKiosk(), "Sport Weekly 1", true);
        swipeToNextPage(reader);
        // The clipping file is not on disk until its hotzone is tapped; the tap cuts it out of the
        // page and saves it there.
        File clipping = new File(FileHelper.getWidgetsFolderPath(102) + "102021.jpg");
        assertFalse(clipping.exists());
        tapWidget(reader, WidgetType.IMAGE_CLIPPING);
        assertTrue(Host.runUntil(() -> Host.current() instanceof ImageClippingActivity, 5000));
        PhotoView image = Host.current().findViewById(R.id.activity_image_clipping_image_view);
        // the loading placeholder (no size) shows first, then the clipping's bitmap
        assertTrue(Host.runUntil(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() > 0, 5000));
        // the widget's rectangle of the 1024x768 page: 40 % by 9 %
        assertEquals(409, image.getDrawable().getIntrinsicWidth());
        // 409 comes from 0.40 × 1024 = 409.6 and 69 from 0.09 × 768 = 69.12, both cut down to
        // whole pixels.
        assertEquals(69, image.getDrawable().getIntrinsicHeight());
        assertTrue(clipping.length() > 0);
    }

    @Test
    public void htmlWidgetShowsItsUnpackedPageAndPageAndDeepLinksJump() throws Exception
    {
        ReaderContainerActivity reader = openReader(openKiosk(), "City News January", true);
        // The page link on page 1 jumps to page 4 and slides the pull-down bar in, which shows the
        // page number.
        jumpByPageLink(reader);
        assertEquals("Page 4", ((TextView) reader.findViewById(R.id.reader_fragment_pulldown_page_number)).getText().toString());
        // The bar is closed here so that the gallery tap below reaches its widget.
        closePullDown(reader);

        tapWidget(reader, WidgetType.GALLERY);
        assertTrue(Host.runUntil(() -> Host.current() instanceof WidgetActivity, 5000));
        WebView web = Host.current().findViewById(R.id.activity_widget_webview);
        String index = FileHelper.getWidgetsFolderPath(101) + "101041/index.html";
        // The widget's unpacked index.html is loaded from disk by file URL; its images sit beside
        // it in the widget folder.
        assertTrue(Host.runUntil(() -> ("file://" + index).equals(shadowOf(web).getLastLoadedUrl()), 5000));
        assertTrue(new String(Files.readAllBytes(new File(index).toPath()), "UTF-8").contains("image1.jpg"));
        assertTrue(new File(FileHelper.getWidgetsFolderPath(101) + "101041/image2.jpg").exists());
        Host.current().onBackPressed();
        assertTrue(Host.runUntil(() -> Host.current() == reader, 5000));

        // Two swipes from page 4 reach the page with the deep-link widget.
        swipeToNextPage(reader);
        swipeToNextPage(reader);
        tapWidget(reader, WidgetType.DEEP_LINK);
        // The deep link opens a second reader activity for another edition; the original reader
        // stays behind it.
        assertTrue(Host.runUntil(() -> Host.current() instanceof ReaderContainerActivity && Host.current() != reader, 20000));
        Activity linked = Host.current();
        TextView pageNumber = linked.findViewById(R.id.reader_fragment_pulldown_page_number);
        assertTrue(Host.runUntil(() -> "Page 2".contentEquals(pageNumber.getText()), 20000));
        assertEquals("City News February", ((TextView) linked.findViewById(R.id.reader_fragment_pulldown_edition_title)).getText().toString());
        // The linked reader lands on item 1, which is page 2 of that edition.
        assertEquals(1, ((ViewPager) linked.findViewById(R.id.reader_fragment_view_pager)).getCurrentItem());
        // the linked edition downloads to its end before the test ends the app
        assertTrue(Host.runUntil(() -> linked.findViewById(R.id.reader_fragment_download_progress_bar).getVisibility() == View.GONE, 20000));
    }

    @Test
    public void urlAndMailWidgetsOpenTheWebViewTheBrowserAndTheMailApp()
    {
        ReaderContainerActivity reader = openReader(openKiosk(), "City News January", true);
        swipeToNextPage(reader);
        // The internal URL opens in the app's own web view activity; the external URL and the mail
        // widget leave the app by intent.
        tapWidget(reader, WidgetType.URL_INTERN);
        assertTrue(Host.runUntil(() -> Host.current() instanceof WebViewWidgetActivity, 5000));
        WebView web = Host.current().findViewById(R.id.activity_webview_webview);
        assertEquals("http://127.0.0.1:18080/web/pages/council.html", shadowOf(web).getLastLoadedUrl());
        Host.current().onBackPressed();
        assertTrue(Host.runUntil(() -> Host.current() == reader, 5000));

        swipeToNextPage(reader);
        tapWidget(reader, WidgetType.URL_EXTERN);
        Intent browser = Host.lastStarted(Intent.ACTION_VIEW);
        assertNotNull(browser);
        assertEquals("https://www.example.com/letters", browser.getDataString());

        // The mail widget starts a chooser wrapping an ACTION_SEND intent addressed to the
        // widget's mail address.
        tapWidget(reader, WidgetType.EMAIL);
        Intent chooser = Host.lastStarted(Intent.ACTION_CHOOSER);
        assertNotNull(chooser);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"letters@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void audioWidgetHandsItsFileToAPlayerThroughTheFileProvider()
    {
        ReaderContainerActivity reader = openReader(openKiosk(), "City News January", true);
        // The audio widget is on the page after page 4, so the test jumps there by the page link
        // and closes the bar first.
        jumpByPageLink(reader);
        closePullDown(reader);
        swipeToNextPage(reader);
        tapWidget(reader, WidgetType.AUDIO);
        assertTrue(Host.runUntil(() -> Host.lastStarted(Intent.ACTION_VIEW) != null, 10000));
        Intent player = Host.lastStarted(Intent.ACTION_VIEW);
        assertEquals("audio/mp3", player.getType());
        // The audio file is handed over as a content URI with read permission granted, not as a
        // file path.
        assertEquals("content://com.pressmatrix.vkapp.provider/editions/101/widgets/101051.mp3", player.getDataString());
        assertTrue((player.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File file = new File(FileHelper.getWidgetsFolderPath(101) + "101051.mp3");
        // Querying the URI through the content resolver must report the size of the file on disk,
        // which ties the URI to that file.
        try (Cursor shared = Host.app().getContentResolver().query(player.getData(), null, null, null, null))
        {
            assertTrue(shared.moveToFirst());
            assertEquals(file.length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void videoWidgetPlaysInsideItsHotzoneAndStopsOnTheNextTap()
    {
        ReaderContainerActivity reader = openReader(openKiosk(), "Sport Weekly 1", true);
        // The video widget is on the first page of this edition.
        tapWidget(reader, WidgetType.VIDEO);
        HotzonesContainerLayout zones = visibleHotzones(reader);
        assertTrue(Host.runUntil(() -> find(zones, AspectRatioVideoView.class, video -> true) != null, 10000));
        AspectRatioVideoView video = find(zones, AspectRatioVideoView.class, v -> true);
        // The video plays in the video hotzone that has no icon, taking that hotzone's width and
        // top.
        HotzoneView zone = find(zones, HotzoneView.class, view -> view.mWidgetType == WidgetType.VIDEO && !view.hasIcon());
        assertEquals(zone.getWidth(), video.getLayoutParams().width);
        assertEquals(zone.getTop(), ((ViewGroup.MarginLayoutParams) video.getLayoutParams()).topMargin);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(FileHelper.getWidgetsFolderPath(102) + "102011.mp4", shadow.getVideoPath().replace("file://", ""));
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // A pause glyph shows while the video plays. The next tap removes the video view, and the
        // ▶ icon shows instead.
        assertNotNull(findText(zones, "❚❚"));

        tapWidget(reader, WidgetType.VIDEO);
        assertTrue(Host.runUntil(() -> find(zones, AspectRatioVideoView.class, v -> true) == null, 5000));
        assertNotNull(find(zones, WidgetIconView.class, icon -> "▶".equals(icon.getIconString())));
    }

    @Test
    public void pageNotYetDownloadedIsDownloadedByItsButton()
    {
        MainActivity kiosk = openKiosk();
        click(kiosk, "☺");
        click(kiosk, "Settings");
        assertTrue(Host.runUntil(() -> Host.current() instanceof SettingsActivity, 5000));
        // Turning on Wi-Fi-only makes the reader hold page downloads back and show a button with
        // the message below instead.
        click(Host.current(), "Download only via Wi-Fi");
        Host.current().onBackPressed();
        assertTrue(Host.runUntil(() -> Host.current() == kiosk, 5000));

        ReaderContainerActivity reader = openReader(kiosk, "City News March", false);
        assertTrue(Host.runUntil(() -> findText(reader.getWindow().getDecorView(),
                "Downloads are set to Wi-Fi only. Tap to download this page now.") != null, 10000));
        View button = reader.findViewById(R.id.download_page_button_layout);
        // No page of edition 108 has been requested before the tap.
        assertTrue(mServer.getRequests().stream().noneMatch(request -> request.startsWith("GET /files/editions/108/pages/")));
        tap(button);
        assertTrue(Host.runUntil(() -> visibleHotzones(reader) != null, 10000));
        // The tap downloads only the first page; page 10802 is still not requested.
        assertTrue(mServer.getRequests().contains("GET /files/editions/108/pages/10801.jpg"));
        assertTrue(mServer.getRequests().stream().noneMatch(request -> request.startsWith("GET /files/editions/108/pages/10802")));
    }

    @Test
    public void hotzoneLiesOverItsWidgetControlOnThePageAsShown()
    {
        // a landscape page of 1024x768 on the portrait screen: scaled down and centred
        ReaderContainerActivity reader = openReader(openKiosk(), "Sport Weekly 1", true);
        // The hotzone's expected window position is built from three parts: the image view's
        // window position, the shown page's offset inside it, and the control's page coordinates
        // times the scale. Width and height scale the same way. For example, on a 720 px display
        // rect the scale is 720 / 1024 ≈ 0.703, so a control at x 100 lands about 70.3 px right of
        // the page's left edge. The 1 px delta allows for rounding.
        HotzonesContainerLayout zones = visibleHotzones(reader);
        PhotoView image = find((View) zones.getParent(), PhotoView.class, view -> true);
        int[] imageAt = new int[2];
        image.getLocationInWindow(imageAt);
        RectF page = image.getDisplayRect();
        float scale = page.width() / 1024;
        WidgetControl control = DatabaseHelper.getWidgetControlsOfWidget(102010).get(0);
        HotzoneView zone = find(zones, HotzoneView.class, view -> view.mWidgetType == WidgetType.TEXT);
        int[] at = new int[2];
        zone.getLocationInWindow(at);
        assertEquals(imageAt[0] + page.left + control.mX * scale, at[0], 1);
        assertEquals(imageAt[1] + page.top + control.mY * scale, at[1], 1);
        assertEquals(control.mWidth * scale, zone.getWidth(), 1);
        assertEquals(control.mHeight * scale, zone.getHeight(), 1);
    }

    // ------------------------------------------------------------------ helpers
    /** Opens the cover in the reader and, when asked, waits for the first page with its hotzones. */
    private static ReaderContainerActivity openReader(MainActivity kiosk, String coverTitle, boolean pageShown)
    {
        // The overload without the flag opens the cover and returns the reader at once.
        ReaderContainerActivity reader = openReader(kiosk, coverTitle);
        // When pageShown is false, the assertion passes at once and nothing is waited for.
        assertTrue(!pageShown || Host.runUntil(() -> visibleHotzones(reader) != null, 20000));
        return reader;
    }

    /** The hotzones of the page on screen, once that page's image and its hotzones are shown. */
    static HotzonesContainerLayout visibleHotzones(Activity reader)
    {
        // The first container found depth-first that sits at screen x 0, has a laid-out first
        // hotzone, and whose parent holds a PhotoView with a drawable. The result is null until
        // all of that holds, and callers poll on it.
        return find(reader.getWindow().getDecorView(), HotzonesContainerLayout.class,
                zones -> onScreen(zones) && zones.getChildCount() > 0 && zones.getChildAt(0).getWidth() > 0
                        && find((View) zones.getParent(), PhotoView.class, page -> page.getDrawable() != null) != null);
    }

    private static boolean onScreen(View view)
    {
        // Only the left edge is checked: the pager's neighbouring pages lie at other x positions,
        // so x 0 picks the page in view.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[0] == 0;
    }

    private static <T extends View> T find(View root, Class<T> type, Predicate<T> condition)
    {
        // Returns the first match depth-first, parents before children; unlike views in the reader
        // test, it does not check visibility. A null root gives null.
        if (type.isInstance(root) && condition.test(type.cast(root)))
        {
            return type.cast(root);
        }
        if (root instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                T found = find(((ViewGroup) root).getChildAt(i), type, condition);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the middle of the widget's hotzone on the page on screen, as a quick finger does: the
     * host plays a running animation (the pull-down bar's) to its end within one turn, moving the
     * clock on, so a turn between down and up could make the tap a long press.
     */
    static void tapWidget(Activity reader, WidgetType type)
    {
        // A null container from visibleHotzones makes find return null, so the assertion below
        // names the missing widget type.
        HotzoneView zone = find(visibleHotzones(reader), HotzoneView.class, view -> view.mWidgetType == type);
        assertNotNull("no hotzone of " + type, zone);
        int[] at = new int[2];
        zone.getLocationInWindow(at);
        // The centre is in window coordinates, matching the decor view the events are sent to.
        float x = at[0] + zone.getWidth() / 2f;
        float y = at[1] + zone.getHeight() / 2f;
        View window = reader.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // the page takes a tap as a single tap once the double-tap time has passed
        long confirmed = SystemClock.uptimeMillis() + 400;
        // Runs the host until the clock passes that mark, up to 5000 ms.
        Host.runUntil(() -> SystemClock.uptimeMillis() > confirmed, 5000);
    }

    /** Taps the page link of the first page, which jumps to page 4 and slides the pull-down bar in. */
    private static void jumpByPageLink(Activity reader)
    {
        tapWidget(reader, WidgetType.PAGE);
        // Page 4 is item 3. A translationY of 0 means the bar has fully slid in.
        ViewPager pages = reader.findViewById(R.id.reader_fragment_view_pager);
        View bar = reader.findViewById(R.id.reader_fragment_pulldown_layout);
        assertTrue(Host.runUntil(() -> settled(pages) && pages.getCurrentItem() == 3 && visibleHotzones(reader) != null
                && bar.getTranslationY() == 0, 5000));
    }

    /** A touch on the page slides the pull-down bar out; till then a tap on a hotzone only does that. */
    private static void closePullDown(Activity reader)
    {
        View bar = reader.findViewById(R.id.reader_fragment_pulldown_layout);
        View pages = reader.findViewById(R.id.reader_fragment_view_pager);
        // The drag starts and ends at the same point near the bottom left, a touch without
        // movement that the pager does not take as a swipe.
        drag(pages, 10, pages.getHeight() - 10, 10, pages.getHeight() - 10);
        // The bar is closed when it is shifted up by its whole height.
        assertTrue(Host.runUntil(() -> bar.getTranslationY() == -bar.getHeight(), 5000));
    }

    private static void swipeToNextPage(Activity reader)
    {
        ViewPager pages = reader.findViewById(R.id.reader_fragment_view_pager);
        // Records the item before the drag, so the wait checks for exactly one step forward.
        int page = pages.getCurrentItem();
        drag(pages, pages.getWidth() - 10, pages.getHeight() / 2f, 10, pages.getHeight() / 2f);
        assertTrue(Host.runUntil(() -> settled(pages) && pages.getCurrentItem() == page + 1 && visibleHotzones(reader) != null, 10000));
    }

    /** Android draws frames while a pager settles, and each frame moves its scroll on. */
    private static boolean settled(ViewPager pager)
    {
        // computeScroll advances the pager's scroller one step, as a frame would. The pager has
        // settled when its scroll equals the current item times its width; for example, item 3 on
        // a 480 px pager settles at 1440.
        pager.computeScroll();
        return pager.getScrollX() == pager.getCurrentItem() * pager.getWidth();
    }
}
