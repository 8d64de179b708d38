/*
 * Drives the kiosk's cover browsing: the full cover grid and a cover's description, a topic's
 * covers with the way back, the header that slides away while the grid scrolls, the category
 * tree's filter and the list of downloaded editions. Each test reaches its screen through clicks
 * and taps, then waits with Host.runUntil because loading runs in the background and lands on
 * later turns. The helpers at the end read the grid's titles from its adapter and the filter bar's
 * texts, giving an empty list while the bar is hidden.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;

import com.zaltafen.pmx_client.activities.CoverDescriptionActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Kiosk jobs 3 to 6: the cover grid and the cover info dialog, topics, the category filter and the
 * downloaded editions.
 */
public class KioskBrowseTest extends AppTestBase
{
    @Test
    public void infoIconOfACoverShowsItsDescription()
    {
        MainActivity kiosk = openKiosk();
        click(kiosk, "≡");
        click(kiosk, "All editions");
        AbsListView grid = showsCovers(kiosk);
        assertEquals("Culture Summer", titles(grid).get(0));

        View item = findText(grid, "Culture Summer");
        // The text view sits somewhere inside the grid cell, so the loop climbs parents until it
        // reaches the grid's direct child, which holds the info icon.
        while (item.getParent() != grid)
        {
            item = (View) item.getParent();
        }
        View info = item.findViewById(R.id.covers_grid_item_info_icon);
        assertTrue(info.isShown());
        tap(info);
        assertTrue(Host.runUntil(() -> Host.current() instanceof CoverDescriptionActivity, 5000));
        WebView description = Host.current().findViewById(R.id.description_text);
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Open air concerts, dance and jazz"));
    }

    @Test
    public void topicShowsTheCoversOfItsCategoryAndGoBackReturnsToTheTopics()
    {
        MainActivity kiosk = openKiosk();
        AbsListView topics = kiosk.findViewById(R.id.topics_fragment_list_view);
        tap(findText(topics, "News"));
        AbsListView grid = showsCovers(kiosk);
        // showsCovers returns once any cover is listed, so the test waits again for the full four.
        assertTrue(Host.runUntil(() -> titles(grid).size() == 4, 10000));
        assertEquals(List.of("City News April", "City News March", "City News February", "City News January"), titles(grid));
        // The server's request log shows the covers were fetched with a category filter.
        assertTrue(mServer.getRequests().contains("GET /pmx.com/v4/en/APP/covers.json?categories=1"));
        assertEquals(List.of("News"), filterTitle(kiosk));

        click(kiosk, "←");
        assertTrue(Host.runUntil(() -> kiosk.findViewById(R.id.topics_fragment_list_view) != null, 5000));
        assertNull(kiosk.findViewById(R.id.covers_grid));
    }

    @Test
    public void kioskHeaderLeavesAtTheEndOfTheGridAndComesBackAtItsTop()
    {
        MainActivity kiosk = openKiosk();
        click(kiosk, "≡");
        click(kiosk, "All editions");
        AbsListView grid = showsCovers(kiosk);
        View container = kiosk.findViewById(R.id.activity_main_container);
        // Each drag moves the content up by nearly the grid's height; there are at most ten drags,
        // stopping once the last cover is visible.
        for (int i = 0; i < 10 && grid.getLastVisiblePosition() < grid.getCount() - 1; i++)
        {
            drag(grid, grid.getWidth() / 2f, grid.getHeight() - 10, grid.getWidth() / 2f, 10);
        }
        // The header slides on later turns, so a second of app time runs before its negative
        // offset is checked.
        Host.run(1000);
        assertTrue(container.getTranslationY() < 0);

        for (int i = 0; i < 20 && grid.getFirstVisiblePosition() > 0; i++)
        {
            drag(grid, grid.getWidth() / 2f, 10, grid.getWidth() / 2f, grid.getHeight() - 10);
        }
        Host.run(1000);
        assertEquals(0, grid.getFirstVisiblePosition());
        assertEquals(0f, container.getTranslationY(), 0f);
    }

    @Test
    public void categoryTreeFiltersByTheChosenChildAndBackByItsParent()
    {
        MainActivity kiosk = openKiosk();
        click(kiosk, "≡");
        click(kiosk, "Categories");
        View tree = kiosk.findViewById(R.id.left_menu_category_menu_list_view);
        assertEquals(List.of("←", "News", "←", "Sport", "←", "Culture", "Cinema"), texts(tree));

        View cinema = findText(tree, "Cinema");
        tap(cinema);
        // while the rows move, the list still gets a row that it has none to recycle for
        AbsListView culture = (AbsListView) cinema.getParent().getParent();
        // A null convert view makes the adapter build a new row instead of reusing one.
        assertNotNull(culture.getAdapter().getView(0, null, culture));
        AbsListView grid = showsCovers(kiosk);
        assertTrue(Host.runUntil(() -> titles(grid).equals(List.of("Cinema Festival", "Cinema Special")), 10000));
        assertTrue(mServer.getRequests().contains("GET /pmx.com/v4/en/APP/covers.json?categories=4"));
        assertEquals(List.of("Cinema"), filterTitle(kiosk));

        // Tapping the parent lifts the child's filter: the bar shows All editions and more than
        // the two cinema covers return.
        tap(findText(tree, "Culture"));
        assertTrue(Host.runUntil(() -> titles(grid).size() > 2, 10000));
        assertEquals(List.of("All editions"), filterTitle(kiosk));
    }

    @Test
    public void downloadedEditionsShowOnlyTheEditionReadBefore()
    {
        MainActivity kiosk = openKiosk();
        tap(findText(kiosk.findViewById(R.id.topics_fragment_list_view), "News"));
        AbsListView grid = showsCovers(kiosk);
        assertTrue(Host.runUntil(() -> titles(grid).size() == 4, 10000));
        tap(findText(grid, "City News April"));
        assertTrue(Host.runUntil(() -> Host.find(ReaderContainerActivity.class) != null, 10000));
        // Each back press finishes the top activity; the 300 ms run lets Host.step pop it and
        // resume the one below before the loop checks again.
        while (Host.current() != kiosk)
        {
            Host.current().onBackPressed();
            Host.run(300);
        }
        // The download runs on after the reader closes; its end shows up as a check mark on the
        // cover, allowed up to 30 seconds.
        assertTrue("the download ends", Host.runUntil(() -> findText(grid, "✓") != null, 30000));

        click(kiosk, "≡");
        click(kiosk, "Downloaded editions");
        assertTrue(Host.runUntil(() -> titles(grid).equals(List.of("City News April")), 5000));
        assertEquals(List.of("Downloaded editions"), filterTitle(kiosk));
    }

    private static AbsListView showsCovers(MainActivity kiosk)
    {
        // The grid is looked up again on each check because it is absent until the covers appear.
        assertTrue(Host.runUntil(() -> kiosk.findViewById(R.id.covers_grid) != null
                && ((AbsListView) kiosk.findViewById(R.id.covers_grid)).getCount() > 0, 10000));
        return kiosk.findViewById(R.id.covers_grid);
    }

    /** The texts of the filter title bar above the covers, empty while it is hidden. */
    static List<String> filterTitle(MainActivity kiosk)
    {
        // isShown is false when the bar or any of its ancestors is not visible.
        return kiosk.findViewById(R.id.kiosk_filter_title_container).isShown()
                ? texts(kiosk.findViewById(R.id.activity_main_filter_title_texts_in_row_layout)) : List.of();
    }

    /** The titles of the covers the grid holds, in grid order. */
    private static List<String> titles(AbsListView grid)
    {
        Adapter adapter = grid.getAdapter();
        List<String> titles = new ArrayList<>();
        // Items are read from the adapter, not from row views, so covers scrolled out of sight
        // count as well.
        for (int i = 0; i < adapter.getCount(); i++)
        {
            titles.add(((Cover) adapter.getItem(i)).mTitle);
        }
        return titles;
    }
}
