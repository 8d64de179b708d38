package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.reader.HelpReaderActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.payment.ReaderPaymentPageFragment;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePageFragment;
import com.zaltafen.pmx_client.mvpviews.jgpdoublepage.JPGDoublePageFragment;
import com.zaltafen.pmx_client.mvpviews.reader.ReaderFragment;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.hotzone.HotzoneView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * Reader jobs 15 to 20: opening an edition from a cover tap in the kiosk, its download and pages,
 * PDF pages, the navigation, bookmarks, search and the text-mode article.
 */
public class ReaderTest extends AppTestBase
{
    /** The page fragment the reader shows. */
    private static Fragment shownPage(ReaderContainerActivity reader)
    {
        ReaderFragment readerFragment = (ReaderFragment) reader.getSupportFragmentManager()
                .findFragmentById(R.id.reader_container_reader_fragment);
        View pager = reader.findViewById(R.id.reader_fragment_view_pager);
        for (Fragment page : readerFragment.getChildFragmentManager().getFragments())
        {
            if (page != null && page.getView() != null && page.getView().getParent() == pager
                    && page.getView().getLeft() == pager.getScrollX())
            {
                return page;
            }
        }
        return null;
    }

    private static <T extends View> List<T> views(View root, Class<T> type)
    {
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
        return Host.runUntil(() -> reader.findViewById(R.id.reader_fragment_download_progress_bar).getVisibility() == View.GONE, 20000);
    }

    @Test
    public void coverTapOpensTheEditionDownloadsItAndShowsThePageWithItsHotzones() throws Exception
    {
        MainActivity kiosk = openKiosk();
        ReaderContainerActivity reader = openReader(kiosk, "City News January");
        assertTrue(pageShown(reader));
        assertTrue(mServer.getRequests().contains("GET /v4/en/APP/covers/101/edition_request"));
        assertEquals(List.of(WidgetType.TEXT, WidgetType.PAGE), hotzoneTypes(reader));
        assertTrue(downloadFinished(reader));

        assertEquals(6, DatabaseHelper.getPagesOfEdition(101).size());
        assertEquals(1, DatabaseHelper.getWidgetControlsOfWidget(101041).size());
        for (int id = 10101; id <= 10106; id++)
        {
            byte[] page = Files.readAllBytes(new File(FileHelper.getPagesFolderPath(101) + id + ".jpg").toPath());
            assertFalse("page stored in the clear", (page[0] & 0xff) == 0xff && (page[1] & 0xff) == 0xd8);
            assertTrue(new File(FileHelper.getPagesFolderPath(101) + "thumbnails/" + id + ".jpg").length() > 0);
        }
        assertTrue(new File(FileHelper.getWidgetsFolderPath(101) + "101041/index.html").exists());
        assertTrue(new File(FileHelper.getWidgetsFolderPath(101) + "101051.mp3").exists());
    }

    private static List<WidgetType> hotzoneTypes(ReaderContainerActivity reader)
    {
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
        RuntimeEnvironment.setQualifiers("+land");
        ReaderContainerActivity reader = openReader(openKiosk(), "City News January");
        assertTrue(pageShown(reader));
        View pager = reader.findViewById(R.id.reader_fragment_view_pager);
        drag(pager, pager.getWidth() - 10, pager.getHeight() / 2f, 10, pager.getHeight() / 2f);
        assertTrue(Host.runUntil(() -> shownPage(reader) instanceof JPGDoublePageFragment, 5000));
        assertTrue(pageShown(reader));
        Drawable spread = views(shownPage(reader).getView(), PhotoView.class).get(0).getDrawable();
        assertTrue(spread.getIntrinsicWidth() > spread.getIntrinsicHeight());
        assertEquals(6, hotzoneTypes(reader).size());
    }

    @Test
    public void paidEditionOpensAsPreviewWithThePaymentPageAfterItsLastPage()
    {
        ReaderContainerActivity reader = openReader(openKiosk(), "Culture Winter");
        assertTrue(pageShown(reader));
        assertTrue(mServer.getRequests().contains("GET /v4/en/APP/editions/103/preview.json"));
        click(reader, "Buy this edition");
        assertTrue(Host.runUntil(() -> shownPage(reader) instanceof ReaderPaymentPageFragment, 5000));
        assertEquals(2, ((android.support.v4.view.ViewPager) reader.findViewById(R.id.reader_fragment_view_pager)).getCurrentItem());
        assertNotNull(findText(shownPage(reader).getView(), "Read the whole edition"));
    }
}
