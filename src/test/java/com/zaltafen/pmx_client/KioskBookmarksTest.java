/*
 * Walks one bookmark from creation to deletion. The test finds an edition in the full grid,
 * bookmarks its second page in the reader, finds it in the left menu's bookmark list, reopens the
 * reader from it and finally deletes it in edit mode. openedReader is the shared wait for a reader
 * that shows a given page.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.reader.HelpReaderActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;

import org.junit.Test;

/** Job 11: the bookmarks in the kiosk's left menu; opening one and deleting one in edit mode. */
public class KioskBookmarksTest extends AppTestBase
{
    @Test
    public void aBookmarkedPageIsListedOpensTheReaderThereAndCanBeDeleted()
    {
        MainActivity kiosk = openKiosk();
        click(kiosk, "≡");
        click(kiosk, "All editions");
        AbsListView grid = kiosk.findViewById(R.id.covers_grid);
        // Only rows near the visible area have views, so the grid is dragged up 150 pixels at a
        // time, at most eight times, until a row showing that title exists.
        for (int i = 0; i < 8 && findText(grid, "City News April") == null; i++)
        {
            drag(grid, grid.getWidth() / 2f, grid.getHeight() - 10, grid.getWidth() / 2f, grid.getHeight() - 160);
        }

        // the user bookmarks page 2 in the reader
        click(kiosk, "City News April");
        assertTrue(Host.runUntil(() -> Host.current() instanceof HelpReaderActivity, 10000));
        // Finishing the HelpReaderActivity lets Host.step pop it on a later turn and resume the
        // activity below, which openedReader then waits for.
        Host.current().finish();
        Activity reader = openedReader("Page 1");
        ViewPager pages = reader.findViewById(R.id.reader_fragment_view_pager);
        // A leftward drag across the pager, from 20 pixels inside its right edge to 20 pixels from
        // its left, swipes on to the next page.
        drag(pages, pages.getWidth() - 20, 200, 20, 200);
        View pullDown = reader.findViewById(R.id.reader_fragment_pulldown_layout);
        assertTrue(Host.runUntil(() -> {
            pages.computeScroll(); // a frame
            return findText(pullDown, "Page 2") != null;
        }, 3000));
        bookmarkPage(reader);
        click(reader, "←");
        assertTrue(Host.runUntil(() -> Host.current() == kiosk, 3000));

        click(kiosk, "≡");
        click(kiosk, "Bookmarks");
        View bookmarks = kiosk.findViewById(R.id.bookmarks_grid);
        assertNotNull(findText(bookmarks, "City News April"));
        click(kiosk, "Page 2");
        reader = openedReader("Page 2");
        // Pager items count from zero, so the reader opened from the Page 2 bookmark sits on item
        // 1.
        assertEquals(1, ((ViewPager) reader.findViewById(R.id.reader_fragment_view_pager)).getCurrentItem());
        click(reader, "←");
        assertTrue(Host.runUntil(() -> Host.current() == kiosk, 3000));

        // the left menu stays open beside the list until a touch on the list closes it; then a
        // long press starts edit mode and a tap deletes the bookmark
        View screen = kiosk.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, screen.getWidth() - 5, 300, 0));
        // Both events share the down time and the up follows 50 ms later, well inside a long
        // press's delay, so the pair reads as a tap 5 pixels from the screen's right edge.
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, screen.getWidth() - 5, 300, 0));
        assertTrue(Host.runUntil(() -> !kiosk.getSlidingMenu().isMenuShowing(), 2000));
        longPress(findText(bookmarks, "Page 2"));
        assertNotNull(findText(bookmarks, "⊗"));
        click(kiosk, "Page 2");
        // Tapping the page in edit mode removes its row from the database, which held only this
        // bookmark.
        assertEquals(0, DatabaseHelper.getBookmarksCount());
        assertNotNull(findText(kiosk.findViewById(R.id.middle_menu_fragment), kiosk.getString(R.string.no_bookmarks_kiosk)));
    }

    /** The reader on top once it shows the given page number. */
    private static Activity openedReader(String pageNumber)
    {
        assertTrue(Host.runUntil(() -> Host.current() instanceof ReaderContainerActivity, 10000));
        Activity reader = Host.current();
        assertTrue(Host.runUntil(() -> findText(reader.findViewById(R.id.reader_fragment_pulldown_layout), pageNumber) != null, 10000));
        return reader;
    }
}
