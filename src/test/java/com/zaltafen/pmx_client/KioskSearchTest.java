/*
 * The toolbar search is tested two ways: online, where the server must log the POST request, and
 * locally over stored editions when the profile flag online_search_enabled is off. Both ways end
 * by tapping a hit, and assertReaderOpensAt checks that the reader gets the hit's edition id and
 * turns its pager to the hit's page index. The last test fills the database directly through
 * DatabaseAdapter and calls SearchHelper without any screen.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.SearchHelper;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Kiosk job 8: search from the toolbar, online and in the local database, and opening a hit; the
 * local search of SearchHelper.
 */
public class KioskSearchTest extends AppTestBase
{
    @Test
    public void onlineSearchListsTheHitsAndAHitOpensTheReaderAtItsPage()
    {
        MainActivity kiosk = openKiosk();
        // Two letters are refused with a toast, and no search request reaches the server.
        search(kiosk, "ha");
        assertEquals("Please enter at least 3 characters.", ShadowToast.getTextOfLatestToast());
        assertFalse(mServer.getRequests().contains("POST /pmx.com/v4/en/APP/search"));

        search(kiosk, "bicycle");
        assertTrue(Host.runUntil(() -> KioskBrowseTest.filterTitle(kiosk).equals(List.of("2 hits in 2 editions")), 10000));
        assertTrue(mServer.getRequests().contains("POST /pmx.com/v4/en/APP/search"));
        View hits = kiosk.findViewById(R.id.search_results_list);
        tap(findText(hits, "Town hall. The council agreed on a budget for new bicycle lanes in the old town."));
        assertReaderOpensAt(101, 1);
    }

    @Test
    public void withoutOnlineSearchTheEditionsReadBeforeAreSearched()
    {
        // The flag is set before the kiosk opens and loads the profile.
        mServer.setProfileFlag("online_search_enabled", false);
        MainActivity kiosk = openKiosk();
        tap(findText(kiosk.findViewById(R.id.topics_fragment_list_view), "News"));
        assertTrue(Host.runUntil(() -> findText(kiosk.getWindow().getDecorView(), "City News April") != null, 10000));
        AbsListView grid = kiosk.findViewById(R.id.covers_grid);
        tap(findText(grid, "City News April"));
        // A GET under editions/111/ shows that the edition's content was fetched, which the local
        // search below needs.
        assertTrue(Host.runUntil(() -> mServer.getRequests().stream().anyMatch(r -> r.startsWith("GET /pmx.com/v4/en/APP/editions/111/")), 10000));
        while (Host.current() != kiosk)
        {
            Host.current().onBackPressed();
            Host.run(300);
        }

        search(kiosk, "library");
        assertTrue(Host.runUntil(() -> KioskBrowseTest.filterTitle(kiosk).equals(List.of("2 hits in 1 editions")), 10000));
        assertFalse(mServer.getRequests().contains("POST /pmx.com/v4/en/APP/search"));
        View hits = kiosk.findViewById(R.id.search_results_list);
        // The hit text joins the widget's heading and body with no space between them.
        tap(findText(hits, "New libraryThe new library has a roof garden and a cafe."));
        assertReaderOpensAt(111, 1);
    }

    @Test
    public void localSearchFindsThePhraseInTheTextOfTextWidgetsOnly()
    {
        Cover cover = new Cover();
        cover.mEditionId = 7;
        cover.mTitle = "Harbour Times";
        DatabaseAdapter.getInstance().getCoversDao().create(cover);
        // Of the four widgets, 701 has the word inside a b tag and 704 has it in capitals. In 702
        // it appears only in the href attribute, and 703 is a url widget.
        storePage(701, 0, "text", "<p>Boats in the <b>harbour</b></p>");
        storePage(702, 1, "text", "<p>The market <a href=\"harbour.html\">square</a></p>");
        storePage(703, 2, "url", "https://www.example.com/harbour");
        storePage(704, 3, "text", "<p>HARBOUR lights</p>");

        List<SearchResult> results = new SearchHelper().getSearchResultsOfEdition(7, "harbour");
        // The two hits are 701 and 704: matching ignores case and markup, and the url widget is
        // skipped.
        assertEquals(2, results.size());
        // The article text comes back with its tags removed.
        assertEquals("Boats in the harbour", results.get(0).mArticleText);
        assertEquals(0, results.get(0).mPageIndex);
        assertEquals(1, results.get(0).mPagePosition);
        assertEquals("Harbour Times", results.get(0).mEditionTitle);
        assertEquals(3, results.get(1).mPageIndex);
        // The widget id is the page id · 10 + 9: 701 · 10 + 9 = 7019.
        assertEquals(7019, results.get(0).mTextWidgetId);
    }

    private static void storePage(long id, int index, String widgetType, String content)
    {
        Page page = new Page(id, 7);
        page.mIndex = index;
        // Each page's position is its index plus one, so the first hit has index 0 and position 1.
        page.mPosition = index + 1;
        DatabaseAdapter.getInstance().getPagesDao().create(page);
        Widget widget = new Widget();
        widget.mId = id * 10 + 9;
        widget.setType(widgetType);
        widget.mContent = content;
        widget.setEditionId(7);
        widget.setPageId(id);
        DatabaseAdapter.getInstance().getWidgetsDao().create(widget);
    }

    /** Types the phrase into the toolbar's search field and presses the keyboard's search key. */
    private static void search(MainActivity kiosk, String phrase)
    {
        EditText field = kiosk.findViewById(R.id.kiosk_toolbar_search_input);
        field.setText(phrase);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // One host step lets the search's first effects, such as the toast for a short phrase,
        // happen before the caller checks them.
        Host.step();
    }

    private static void assertReaderOpensAt(long editionId, int pageIndex)
    {
        assertTrue(Host.runUntil(() -> Host.find(ReaderContainerActivity.class) != null, 10000));
        ReaderContainerActivity reader = Host.find(ReaderContainerActivity.class);
        // -1 as the default makes a missing edition id fail the comparison.
        assertEquals(editionId, reader.getIntent().getLongExtra("intent_key_edition_id", -1));
        assertTrue(Host.runUntil(() -> reader.findViewById(R.id.reader_fragment_view_pager) != null
                && ((ViewPager) reader.findViewById(R.id.reader_fragment_view_pager)).getCurrentItem() == pageIndex, 15000));
    }
}
