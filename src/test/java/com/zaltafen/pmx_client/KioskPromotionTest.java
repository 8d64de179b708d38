/*
 * The test walks the promotion carousel one page at a time, taps each page and checks the screen
 * or intent its action starts. At the end it compares the promotion ids the server tracked with
 * the order of the taps. currentPage finds the page shown by matching a child's left edge to the
 * pager's scroll offset. swipeToNextPage calls computeScroll itself, because the pager moves
 * toward the next item only as that is called.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.zaltafen.pmx_client.activities.LoginActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.ReviewActivity;
import com.zaltafen.pmx_client.activities.SharingActivity;
import com.zaltafen.pmx_client.activities.SubscriptionActivity;
import com.zaltafen.pmx_client.activities.VoucherActivity;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;

import org.junit.Test;

import java.util.Arrays;

/** Job 9: the promotion carousel above the kiosk, its pages and the action of each. */
public class KioskPromotionTest extends AppTestBase
{
    @Test
    public void everyCarouselPageRunsItsActionAndIsTracked()
    {
        MainActivity kiosk = openKiosk();
        ViewPager pager = kiosk.findViewById(R.id.promotion_header_view_pager);
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.promotion_view_pager_indicator).getVisibility());
        // Nine promotions plus two further pages.
        assertEquals(9 + 2, pager.getAdapter().getCount());
        assertNotNull(findText(currentPage(pager), "Culture Summer"));

        // goto_category: the kiosk shows the covers of "Sport"; the kiosk now has a new carousel
        swipeToNextPage(pager);
        tap(currentPage(pager));
        assertTrue(Host.runUntil(() -> kiosk.findViewById(R.id.covers_grid) != null, 5000));
        AbsListView grid = kiosk.findViewById(R.id.covers_grid);
        assertTrue(Host.runUntil(() -> grid.getCount() == 3, 5000));
        for (int i = 0; i < grid.getCount(); i++)
        {
            assertTrue(((Cover) grid.getAdapter().getItem(i)).mTitle.startsWith("Sport Weekly"));
        }
        // The category action gives the kiosk a new carousel, so the pager is looked up again and
        // swiped to item 3, the page after the category one.
        pager = kiosk.findViewById(R.id.promotion_header_view_pager);
        while (pager.getCurrentItem() < 3)
        {
            swipeToNextPage(pager);
        }

        // goto_website and goto_appstore (the part for Google's store) open the browser
        tap(currentPage(pager));
        assertEquals("https://www.example.com/", Host.lastStarted(Intent.ACTION_VIEW).getDataString());
        swipeToNextPage(pager);
        tap(currentPage(pager));
        assertEquals("https://play.example.com/app", Host.lastStarted(Intent.ACTION_VIEW).getDataString());

        // goto_view opens its screen
        for (Class<? extends Activity> screen : Arrays.asList(SubscriptionActivity.class, VoucherActivity.class,
                SharingActivity.class, LoginActivity.class, ReviewActivity.class))
        {
            swipeToNextPage(pager);
            tap(currentPage(pager));
            // The screen's name is the assert message, so a failure names the page whose action
            // went wrong.
            assertTrue(screen.getSimpleName(), Host.runUntil(() -> screen.isInstance(Host.current()), 3000));
            Host.current().finish();
            // Waiting for the kiosk to be on top again keeps the next swipe from reaching the
            // screen just closed.
            assertTrue(Host.runUntil(() -> Host.current() == kiosk, 3000));
        }

        // past the last page the carousel comes round to the first: goto_edition opens the reader
        swipeToNextPage(pager);
        // pager is reassigned above, so the lambda needs this effectively final copy.
        ViewPager carousel = pager;
        assertTrue(Host.runUntil(() -> carousel.getCurrentItem() == 1, 2000));
        tap(currentPage(pager));
        assertTrue(Host.runUntil(() -> Host.find(ReaderContainerActivity.class) != null, 10000));
        assertTrue(Host.find(ReaderContainerActivity.class).getIntent().getStringExtra("intent_key_cover").contains("Culture Summer"));

        // The result is ignored; the assertEquals below reports the actual list if tracking falls
        // short.
        Host.runUntil(() -> mServer.getTrackedPromotions().size() == 9, 3000);
        // Tracking follows tap order: items 2 to 9, then item 1 after the wrap.
        assertEquals(Arrays.asList(2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 1L), mServer.getTrackedPromotions());
    }

    /** The page the pager shows. */
    private static View currentPage(ViewPager pager)
    {
        for (int i = 0; i < pager.getChildCount(); i++)
        {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
            {
                // Each pager child wraps the page, so its first child is the page content that is
                // tapped or searched.
                return ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
            }
        }
        throw new AssertionError("no page at " + pager.getScrollX());
    }

    private static void swipeToNextPage(ViewPager pager)
    {
        int item = pager.getCurrentItem();
        // A leftward drag from 20 pixels before the right edge to 20 pixels from the left edge.
        drag(pager, pager.getWidth() - 20, 100, 20, 100);
        // the pager scrolls on each frame it draws (computeScroll) and settles on the frame after
        assertTrue(Host.runUntil(() -> {
            // Arrival is judged before computeScroll moves the pager again, so the loop stops one
            // call after the pager has rested on the new item.
            boolean arrived = pager.getCurrentItem() != item && pager.getScrollX() == pager.getWidth() * pager.getCurrentItem();
            pager.computeScroll();
            return arrived;
        }, 2000));
    }
}
