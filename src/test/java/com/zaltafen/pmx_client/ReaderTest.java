/*
 * Drives the reader through the kiosk against the test server and checks what it requests, stores
 * and shows, plus two model rules tested without the UI. The helpers walk the view tree. shownPage
 * picks the child fragment whose view sits at the pager's current scroll, and views collects
 * visible views of one type depth-first. pageShown and downloadFinished poll those through
 * Host.runUntil with a time limit. Each UI test opens the kiosk and a cover by its title, then
 * waits for the page before it reads views or the server's request log, so the order of waits
 * matters.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.reader.ArticleActivity;
import com.zaltafen.pmx_client.activities.reader.HelpReaderActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.payment.ReaderPaymentPageFragment;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePageFragment;
import com.zaltafen.pmx_client.mvpviews.jgpdoublepage.JPGDoublePageFragment;
import com.zaltafen.pmx_client.mvpviews.pdfsinglepage.PDFSinglePageFragment;
import com.zaltafen.pmx_client.mvpviews.reader.ReaderFragment;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.pdf.PDFReaderView;
import com.zaltafen.pmx_client.views.pdf.PDFSinglePageView;
import com.zaltafen.pmx_client.views.hotzone.HotzoneView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * Reader jobs 15 to 20: opening an edition from a cover tap in the kiosk, its download and pages,
 * PDF pages, the navigation, bookmarks, search and the text-mode article; and the rules of a
 * page's choice of PDF or JPG and of a preview's payment page.
 */
public class ReaderTest extends AppTestBase
{
    /** The page fragment the reader shows. */
    private static Fragment shownPage(ReaderContainerActivity reader)
    {
        // The reader fragment's child fragment manager can hold more than one page fragment at a
        // time, so the loop below picks one by its position rather than taking the first.
        ReaderFragment readerFragment = (ReaderFragment) reader.getSupportFragmentManager()
                .findFragmentById(R.id.reader_container_reader_fragment);
        View pager = reader.findViewById(R.id.reader_fragment_view_pager);
        for (Fragment page : readerFragment.getChildFragmentManager().getFragments())
        {
            // A ViewPager lays its pages side by side and scrolls to the current one, so the page
            // whose left edge equals the pager's scrollX is the one in view. For example, on a 480
            // px pager at item 2 the scroll is 960, and the page laid out at left 960 matches;
            // fragments with no view or a view outside the pager are skipped.
            if (page != null && page.getView() != null && page.getView().getParent() == pager
                    && page.getView().getLeft() == pager.getScrollX())
            {
                return page;
            }
        }
        // Null when no page lines up with the scroll, for instance while a swipe is under way;
        // pageShown treats that as not shown yet and keeps polling.
        return null;
    }

    private static <T extends View> List<T> views(View root, Class<T> type)
    {
        // Parents come before their children. A view that is not VISIBLE is left out, but its
        // children are still searched, so a visible child of a hidden group is collected.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE)
        {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Waits until the reader shows a page whose images are all loaded. */
    private static boolean pageShown(ReaderContainerActivity reader)
    {
        // A page counts as shown only when the fragment is a page fragment, it holds at least one
        // PhotoView, and every PhotoView has a drawable at full alpha. The isEmpty check is needed
        // because allMatch on an empty list is true.
        return Host.runUntil(() -> {
            Fragment page = shownPage(reader);
            if (!(page instanceof BasePageFragment))
            {
                return false;
            }
            List<PhotoView> images = views(page.getView(), PhotoView.class);
            return !images.isEmpty() && images.stream().allMatch(image -> image.getDrawable() != null && image.getAlpha() == 1f);
        }, 10000);
    }

    private static boolean downloadFinished(ReaderContainerActivity reader)
    {
        // The download progress bar turning GONE marks the end of the edition's download; 20000 ms
        // allows for all its files.
        return Host.runUntil(() -> reader.findViewById(R.id.reader_fragment_download_progress_bar).getVisibility() == View.GONE, 20000);
    }

    @Test
    public void coverTapOpensTheEditionDownloadsItAndShowsThePageWithItsHotzones() throws Exception
    {
        MainActivity kiosk = openKiosk();
        ReaderContainerActivity reader = openReader(kiosk, "City News January");
        assertTrue(pageShown(reader));
        // Tapping cover 101 makes the reader ask for its edition by this request.
        assertTrue(mServer.getRequests().contains("GET /pmx.com/v4/en/APP/covers/101/edition_request"));
        // The first page's hotzones in view-tree order, so the order of the list is checked too.
        assertEquals(List.of(WidgetType.TEXT, WidgetType.PAGE), hotzoneTypes(reader));
        // The whole edition must be on disk before the database and file checks below.
        assertTrue(downloadFinished(reader));

        // Six pages are stored, matching ids 10101 to 10106 in the loop below; widget 101041 has
        // one control.
        assertEquals(6, DatabaseHelper.getPagesOfEdition(101).size());
        assertEquals(1, DatabaseHelper.getWidgetControlsOfWidget(101041).size());
        for (int id = 10101; id <= 10106; id++)
        {
            // Each page file is read whole; per the assertion's message, a page starting with the
            // two bytes checked counts as stored in the clear. A file shorter than two bytes makes
            // the indexing throw.
            byte[] page = Files.readAllBytes(new File(FileHelper.getPagesFolderPath(101) + id + ".jpg").toPath());
            assertFalse("page stored in the clear", (page[0] & 0xff) == 0xff && (page[1] & 0xff) == 0xd8);
            // Every page also needs a non-empty thumbnail of the same id in the thumbnails
            // subfolder.
            assertTrue(new File(FileHelper.getPagesFolderPath(101) + "thumbnails/" + id + ".jpg").length() > 0);
        }
        // Widget 101041 is unpacked into its own folder with an index.html, while widget 101051 is
        // kept as a single mp3 file.
        assertTrue(new File(FileHelper.getWidgetsFolderPath(101) + "101041/index.html").exists());
        assertTrue(new File(FileHelper.getWidgetsFolderPath(101) + "101051.mp3").exists());
    }

    private static List<WidgetType> hotzoneTypes(ReaderContainerActivity reader)
    {
        // Collects the widget type of each visible hotzone on the shown page in view-tree order;
        // shownPage must not be null here.
        List<WidgetType> types = new ArrayList<>();
        for (HotzoneView hotzone : views(shownPage(reader).getView(), HotzoneView.class))
        {
            types.add(hotzone.mWidgetType);
        }
        return types;
    }

    @Test
    public void landscapeShowsTwoPagesSideBySide()
    {
        // The landscape qualifier is set before the kiosk and reader open, so their layouts are
        // built for landscape.
        RuntimeEnvironment.setQualifiers("+land");
        ReaderContainerActivity reader = openReader(openKiosk(), "City News January");
        assertTrue(pageShown(reader));
        View pager = reader.findViewById(R.id.reader_fragment_view_pager);
        // A drag from the right edge to the left moves the pager to the next item, which the test
        // expects to be a double-page fragment.
        drag(pager, pager.getWidth() - 10, pager.getHeight() / 2f, 10, pager.getHeight() / 2f);
        assertTrue(Host.runUntil(() -> shownPage(reader) instanceof JPGDoublePageFragment, 5000));
        assertTrue(pageShown(reader));
        Drawable spread = views(shownPage(reader).getView(), PhotoView.class).get(0).getDrawable();
        // Two pages joined side by side make a drawable wider than it is tall.
        assertTrue(spread.getIntrinsicWidth() > spread.getIntrinsicHeight());
        // The spread carries six hotzones in all.
        assertEquals(6, hotzoneTypes(reader).size());
    }

    @Test
    public void paidEditionOpensAsPreviewWithThePaymentPageAfterItsLastPage()
    {
        ReaderContainerActivity reader = openReader(openKiosk(), "Culture Winter");
        assertTrue(pageShown(reader));
        // A paid edition loads its preview JSON rather than the full edition request.
        assertTrue(mServer.getRequests().contains("GET /pmx.com/v4/en/APP/editions/103/preview.json"));
        click(reader, "Buy this edition");
        assertTrue(Host.runUntil(() -> shownPage(reader) instanceof ReaderPaymentPageFragment, 5000));
        // The payment page sits at item 2, right after the preview's two pages at items 0 and 1.
        assertEquals(2, ((ViewPager) reader.findViewById(R.id.reader_fragment_view_pager)).getCurrentItem());
        assertNotNull(findText(shownPage(reader).getView(), "Read the whole edition"));
    }

    /** The PDF reader view faded in on the shown page, or null. */
    private static PDFReaderView shownPdf(ReaderContainerActivity reader)
    {
        // Only a fully faded-in PDF view counts; while it is still fading in, the result is null,
        // so callers keep polling.
        return views(shownPage(reader).getView(), PDFReaderView.class).stream().filter(view -> view.getAlpha() == 1f).findFirst().orElse(null);
    }

    /** Two quick taps on the view at (x, y), the second within the double-tap time. */
    private static void doubleTap(View view, float x, float y)
    {
        // The second tap goes down 100 ms after the first, and each finger lifts 50 ms after it
        // goes down, so the pair falls within the double-tap time. The step afterwards lets the
        // zoom apply.
        long time = SystemClock.uptimeMillis();
        for (long down : new long[]{time, time + 100})
        {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        Host.step();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfEditionShowsItsRenderedPdfPagesAndZoomsInAndOut()
    {
        ReaderContainerActivity reader = openReader(openKiosk(), "City News February");
        // NATIVE graphics mode makes the bitmap's real pixels readable. The PDF page must be
        // downloaded and rendered first, within 20000 ms.
        assertTrue(Host.runUntil(() -> shownPage(reader) instanceof PDFSinglePageFragment && shownPdf(reader) != null, 20000));
        assertTrue(mServer.getRequests().contains("GET /files/editions/105/pages/10501.pdf"));
        PDFSinglePageView page = (PDFSinglePageView) shownPdf(reader).getChildAt(0);
        // The rendered page is the bitmap of the first child ImageView of the single-page view.
        Bitmap rendered = ((BitmapDrawable) ((ImageView) page.getChildAt(0)).getDrawable()).getBitmap();
        // the page's top band in the edition's colour, drawn by PDFBox from the PDF
        assertEquals(0xff3a8fd8, rendered.getPixel(rendered.getWidth() / 2, 2));

        View pager = reader.findViewById(R.id.reader_fragment_view_pager);
        // A double tap doubles the page's width and a second one restores it; for example, a
        // fitted width of 480 becomes 960 and then 480 again.
        int fitted = page.getWidth();
        doubleTap(pager, pager.getWidth() / 2f, 60);
        assertEquals(2 * fitted, page.getWidth());
        doubleTap(pager, pager.getWidth() / 2f, 60);
        assertEquals(fitted, page.getWidth());

        // the later pages, downloaded after the edition opened, are drawn once they are on disk
        for (int item = 1; item <= 2; item++)
        {
            // Keeps the current PDF view so the wait can tell a newly drawn page from the old one.
            PDFReaderView previous = shownPdf(reader);
            drag(pager, pager.getWidth() - 10, pager.getHeight() / 2f, 10, pager.getHeight() / 2f);
            assertTrue(Host.runUntil(() -> shownPage(reader) != null && shownPdf(reader) != null && shownPdf(reader) != previous, 20000));
            // After the first drag the pager is on item 1, after the second on item 2.
            assertEquals(item, ((ViewPager) pager).getCurrentItem());
        }
    }

    @Test
    public void navigationShowsPageThumbnailsJumpsToAPageAndGoesBackAndHome()
    {
        ReaderContainerActivity reader = openReader(openKiosk(), "City News January");
        assertTrue(pageShown(reader));
        click(reader, "◀");
        // The ◀ tap brings up the navigation list, whose page labels appear once it is filled.
        View list = reader.findViewById(R.id.reader_navigation_fragment_list_view);
        assertTrue(Host.runUntil(() -> findText(list, "4") != null, 5000));
        View pageFour = findText(list, "4");
        // The page label's parent holds the thumbnail as its first child.
        ImageView thumbnail = (ImageView) ((ViewGroup) pageFour.getParent()).getChildAt(0);
        // A loaded thumbnail has a positive intrinsic width.
        assertTrue(Host.runUntil(() -> thumbnail.getDrawable().getIntrinsicWidth() > 0, 5000));

        tap(pageFour);
        ViewPager pager = reader.findViewById(R.id.reader_fragment_view_pager);
        // Page 4 is item 3, since items count from 0.
        assertTrue(Host.runUntil(() -> pager.getCurrentItem() == 3 && findText(reader.getWindow().getDecorView(), "Page 4") != null, 5000));
        // Back returns the reader to item 0 rather than leaving the activity.
        reader.onBackPressed();
        assertTrue(Host.runUntil(() -> pager.getCurrentItem() == 0, 5000));
        click(reader, "⌂");
        assertTrue(Host.runUntil(() -> Host.current() instanceof MainActivity, 5000));
        // the kiosk reloads its grid on its return; let it settle before the process ends
        Host.run(1000);
    }

    @Test
    public void searchInTheEditionListsTheHitsAndJumpsToTheTappedOne()
    {
        ReaderContainerActivity reader = openReader(openKiosk(), "City News January");
        assertTrue(pageShown(reader));
        click(reader, "◀");
        click(reader, "⌕");
        ((EditText) reader.findViewById(R.id.reader_navigation_fragment_search_input)).setText("budget");
        tap(reader.findViewById(R.id.reader_navigation_fragment_search_input_search_icon));
        View list = reader.findViewById(R.id.reader_navigation_fragment_list_view);
        // The list holds four texts for "budget". The test reads the page labels at positions 0
        // and 2, for the hits on pages 2 and 5.
        assertTrue(Host.runUntil(() -> texts(list).size() == 4, 5000));
        assertEquals(List.of("Page 2", "Page 5"), List.of(texts(list).get(0), texts(list).get(2)));

        click(reader, "Page 5");
        // Tapping the hit opens the article activity, and the pager moves to item 4, which is page
        // 5.
        assertTrue(Host.runUntil(() -> Host.current() instanceof ArticleActivity, 5000));
        assertEquals(4, ((ViewPager) reader.findViewById(R.id.reader_fragment_view_pager)).getCurrentItem());
    }

    @Test
    public void pageTakesItsPdfOnlyWhenTheEditionAndTheUserSettingAllowIt()
    {
        // A page with both URLs takes the PDF only when the page supports PDF and the user setting
        // is on; turning either off gives the JPG, and the file path's extension follows the
        // chosen kind.
        Page page = new Page(10501, 105);
        page.mJpgUrl = "http://127.0.0.1/10501.jpg";
        page.mPdfUrl = "http://127.0.0.1/10501.pdf";
        page.setIsPdfSupported(true);
        PreferencesHelper.setIsPdfEnabled(true);
        assertEquals(page.mPdfUrl, page.getDownloadUrl());
        assertTrue(page.getPageFilePath().endsWith("/10501.pdf"));

        PreferencesHelper.setIsPdfEnabled(false);
        assertEquals(page.mJpgUrl, page.getDownloadUrl());
        assertTrue(page.getPageFilePath().endsWith("/10501.jpg"));
        PreferencesHelper.setIsPdfEnabled(true);
        page.setIsPdfSupported(false);
        assertEquals(page.mJpgUrl, page.getDownloadUrl());
    }

    @Test
    public void previewGetsThePaymentPageAfterItsLastPage() throws Exception
    {
        // The %s fills in the preview flag, so one template yields both a preview and a full
        // edition with pages 10301 and 10302.
        String json = "{\"edition_id\":103,\"preview\":%s,\"pages\":[{\"id\":10301},{\"id\":10302}]}";
        Edition preview = GsonHelper.parseEditionFromReader(String.format(json, true));
        preview.getPages().get(1).mIndex = 1;
        assertTrue(preview.isPreview());
        // Position 2, one past the two real pages, is the payment page of a preview, and
        // getCurrentPageIndex reports 2 for it; position 1 is a real page.
        preview.setCurrentPage(2);
        assertTrue(preview.isCurPagePayment());
        assertEquals(2, preview.getCurrentPageIndex(0));
        preview.setCurrentPage(1);
        assertFalse(preview.isCurPagePayment());

        Edition full = GsonHelper.parseEditionFromReader(String.format(json, false));
        full.setCurrentPage(2);
        // A full edition has no payment page, even at the same position.
        assertFalse(full.isCurPagePayment());
        // the payment page counts only while the brand enables it
        Branding.setBoolean("payment_page_enabled", false);
        assertFalse(preview.isPreview());
    }
}
