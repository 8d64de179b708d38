/*
 * The date-range filter is checked both through the kiosk UI and directly on CategorySelection and
 * ServerUrlHolder. The UI tests compare the cover grid's count and mServer's request log with the
 * exact GET line expected. Month arguments are zero-based, as in DatePicker.updateDate, and
 * Utils.createDate follows the same count: (2025, 1, 1) becomes 2025-02-01 and (2025, 2, 31)
 * becomes 2025-03-31. The last test checks that each back press removes the most recently chosen
 * filter mode first.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.models.FilterParams;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.views.RangeSeekBar;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.tools.ApiUrls;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Kiosk job 7, the date-range filter overlay; the covers URL of a category selection with its
 * date range; the filter mode stack that back walks down.
 */
public class KioskFilterTest extends AppTestBase
{
    /**
     * The covers URL without a query, set as the API's covers URL in the model tests.
     */
    private static final String COVERS_URL = "http://127.0.0.1:18080/pmx.com/v4/en/APP/covers.json";

    @Test
    public void dateRangeShowsTheCoversOfTheRangeAndResetShowsAllAgain()
    {
        MainActivity kiosk = openKiosk();
        click(kiosk, "≡");
        click(kiosk, "Categories");
        assertTrue(Host.runUntil(() -> grid(kiosk) != null && grid(kiosk).getCount() == 6, 10000));
        // ▽ opens the filter overlay; its Apply button shows once it has appeared.
        click(kiosk, "▽");
        assertTrue(Host.runUntil(() -> findText(kiosk.getWindow().getDecorView(), "Apply") != null, 5000));

        tap(kiosk.findViewById(R.id.filter_overlay_fragment_date_from_button));
        // The latest dialog is the date picker opened by the from button, and month 1 sets it to 1
        // February 2025.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.filter_date_picker_dialog_date_picker)).updateDate(2025, 1, 1);
        clickInDialog("OK");
        RangeSeekBar<?> bar = kiosk.findViewById(R.id.filter_overlay_date_range_seekbar);
        // the "to" thumb from the right end to March 2025 (the bar counts months from January 2025)
        float thumb = 12 * kiosk.getResources().getDisplayMetrics().density;
        // Worked example: at density 1 the thumb is 12 pixels. With a bar 612 pixels wide and a
        // maximum of 10, x is 12 + 588 · 2 / 10 = 129.6, two month steps from January.
        float toMarch = thumb + (bar.getWidth() - 2 * thumb) * 2f / bar.getSelectedMaxValue().intValue();
        drag(bar, bar.getWidth() - thumb, bar.getHeight() / 2f, toMarch, bar.getHeight() / 2f);
        assertEquals("February 2025", texts(kiosk.findViewById(R.id.filter_overlay_fragment_date_from_button)).get(0));
        assertEquals("March 2025", texts(kiosk.findViewById(R.id.filter_overlay_fragment_date_to_button)).get(0));

        click(kiosk, "Apply");
        assertTrue(Host.runUntil(() -> grid(kiosk).getCount() == 5, 10000));
        // The to date is widened to the last day of March, so the request covers both whole
        // months.
        assertTrue(mServer.getRequests().contains("GET /pmx.com/v4/en/APP/covers.json?date_from=2025-02-01&date_to=2025-03-31"));
        // In the filtered grid, Sport Weekly 3 comes first and City News February comes fifth, as
        // the last entry.
        assertEquals("Sport Weekly 3", ((Cover) grid(kiosk).getAdapter().getItem(0)).mTitle);
        assertEquals("City News February", ((Cover) grid(kiosk).getAdapter().getItem(4)).mTitle);
        assertTrue(kiosk.findViewById(R.id.kiosk_filter_icon).isActivated());

        click(kiosk, "▽");
        assertTrue(Host.runUntil(() -> findText(kiosk.getWindow().getDecorView(), "Reset") != null, 5000));
        // The overlay opened again still shows the applied range.
        assertEquals("March 2025", texts(kiosk.findViewById(R.id.filter_overlay_fragment_date_to_button)).get(0));
        // Only requests sent after Reset are searched for the unfiltered covers request.
        int sent = mServer.getRequests().size();
        click(kiosk, "Reset");
        assertTrue(Host.runUntil(() -> grid(kiosk).getCount() == 6, 10000));
        assertTrue(mServer.getRequests().subList(sent, mServer.getRequests().size()).contains("GET /pmx.com/v4/en/APP/covers.json"));
        assertFalse(kiosk.findViewById(R.id.kiosk_filter_icon).isActivated());
    }

    @Test
    public void coversUrlNamesTheSelectedCategoriesAndTheWholeMonthsOfTheRange() throws Exception
    {
        ApiUrls urls = new ApiUrls();
        urls.mCoversUrl = COVERS_URL;
        ServerUrlHolder.setApiUrls(urls);
        // An empty category list gives the plain covers URL.
        assertEquals(COVERS_URL, ServerUrlHolder.getCoversUrl(List.of()));

        CategorySelection selection = CategorySelection.create(List.of(new Category(3), new Category(7)));
        assertEquals("3,7", Uri.parse(selection.getCoversUrl()).getQueryParameter("categories"));
        // Together with the categories, the URL carries both dates, so filtering adds to the
        // category query rather than replacing it.
        selection.setFilterParams(new FilterParams(Utils.createDate(2025, 1, 1), Utils.createDate(2025, 2, 31)));
        Uri filtered = Uri.parse(selection.getCoversUrl());
        assertEquals("3,7", filtered.getQueryParameter("categories"));
        assertEquals("2025-02-01", filtered.getQueryParameter("date_from"));
        assertEquals("2025-03-31", filtered.getQueryParameter("date_to"));

        selection.resetFilterParams();
        assertNull(Uri.parse(selection.getCoversUrl()).getQueryParameter("date_from"));
    }

    @Test
    public void dateRangeReplacesThePageOfTheUrlAndNeedsBothDates()
    {
        CategorySelection selection = CategorySelection.create(COVERS_URL + "?page=3");
        // With only the from date set, the URL is left exactly as it was, page included.
        selection.setFilterParams(new FilterParams(Utils.createDate(2025, 1, 1), null));
        assertEquals(COVERS_URL + "?page=3", selection.getCoversUrl());

        selection.setFilterParams(new FilterParams(Utils.createDate(2025, 1, 1), Utils.createDate(2025, 1, 28)));
        // Once both dates are set, the page parameter is dropped and the two dates take its place.
        assertEquals(COVERS_URL + "?date_from=2025-02-01&date_to=2025-02-28", selection.getCoversUrl());
    }

    @Test
    public void backReturnsThroughTheFilterModesInTheOrderTheyWereChosen()
    {
        MainActivity kiosk = openKiosk();
        assertTrue(Host.runUntil(() -> kiosk.findViewById(R.id.topics_fragment_list_view) != null, 5000));
        // Three modes are pushed in turn: All editions, Downloaded editions and then a search.
        click(kiosk, "≡");
        click(kiosk, "All editions");
        click(kiosk, "≡");
        click(kiosk, "Downloaded editions");
        assertTrue(Host.runUntil(() -> KioskBrowseTest.filterTitle(kiosk).equals(List.of("Downloaded editions")), 5000));
        EditText field = kiosk.findViewById(R.id.kiosk_toolbar_search_input);
        field.setText("harbour");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Host.runUntil(() -> KioskBrowseTest.filterTitle(kiosk).toString().contains(" hits in "), 10000));

        kiosk.onBackPressed();
        assertTrue(Host.runUntil(() -> KioskBrowseTest.filterTitle(kiosk).equals(List.of("Downloaded editions")), 5000));
        // Going back out of the search also empties the search field.
        assertEquals("", field.getText().toString());

        kiosk.onBackPressed();
        assertTrue(Host.runUntil(() -> KioskBrowseTest.filterTitle(kiosk).equals(List.of("All editions")), 5000));
        assertTrue(Host.runUntil(() -> grid(kiosk).getCount() == 6, 10000));

        // The last back press returns to the topics list instead of closing the kiosk.
        kiosk.onBackPressed();
        assertTrue(Host.runUntil(() -> kiosk.findViewById(R.id.topics_fragment_list_view) != null, 5000));
        assertFalse(kiosk.isFinishing());
    }

    /**
     * Returns null until the kiosk shows a cover grid, which is why callers check for null before
     * counting.
     */
    private static AbsListView grid(MainActivity kiosk)
    {
        return kiosk.findViewById(R.id.covers_grid);
    }
}
