/*
 * Drives the settings screen opened from the kiosk's "☺" menu. The tests act through text clicks,
 * taps and drags, then read the results back from PreferencesHelper, DownloadService, FileHelper,
 * Branding and DebugLogger rather than from the views. The disk-usage tests first write 1 MB page
 * files with placeDownloadedEditions so the screen has editions to count and delete. The
 * edition-count drags assume the seek bar's index 1 sits at a third of its width and index 3 at
 * its right end. The debug tests reach DebugBrandingSettingsActivity either from the settings
 * screen or by launching it directly. tapPreference then scrolls that screen's list to each check
 * box before tapping it.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.graphics.Color;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import com.zaltafen.pmx_client.activities.DebugBrandingSettingsActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.SettingsActivity;
import com.zaltafen.pmx_client.activities.SplashScreenActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.download.DownloadService;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.SnappingSeekBar;
import com.zaltafen.server.communication.tools.DebugLogger;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * Job 36: the settings screen from the right menu, its switches, the disk usage and the number of
 * editions kept on the device.
 */
public class SettingsTest extends AppTestBase
{
    @Test
    public void switchesChangeTheSettingsTheAppReads()
    {
        // Before any click, analytics is off and downloads are allowed on any network.
        SettingsActivity settings = openSettings(openKiosk());
        assertFalse(PreferencesHelper.isAnalyticsEnabled());
        assertTrue(Host.service(DownloadService.class).get().isDownloadAllowed());

        click(settings, "Send anonymous usage statistics");
        click(settings, "Download only via Wi-Fi");
        click(settings, "White reader background");
        click(settings, "Highlight interactive areas");
        click(settings, "Ask before deleting old editions");
        // Host.run(200) lets pending work from the clicks run before the values are read back.
        Host.run(200);

        assertTrue(PreferencesHelper.isAnalyticsEnabled());
        assertFalse(Host.service(DownloadService.class).get().isDownloadAllowed());
        assertEquals(Color.WHITE, PreferencesHelper.getReaderBackgroundColor());
        // Each click flips its setting, so these false results show that highlighting and the
        // storage dialog were on to begin with.
        assertFalse(PreferencesHelper.isHotzonesHighlightedEnabled());
        assertFalse(PreferencesHelper.shouldShowStorageLimitReachedDialog());
    }

    @Test
    public void lowerLimitShowsTheDiskUsageAndDeletesTheOldestEditionsAfterConfirming() throws Exception
    {
        MainActivity kiosk = openKiosk();
        List<Cover> covers = DatabaseHelper.getCovers();
        // Two editions of one 1 MB page each make the "In use: 2 MB" the screen has to show.
        placeDownloadedEditions(covers.get(0).mEditionId, covers.get(1).mEditionId);
        // Edition 0 becomes the most recently opened, so edition 1 counts as the oldest and is the
        // one deleted.
        DatabaseHelper.updateCoverLastOpened(covers.get(0).mEditionId);
        SettingsActivity settings = openSettings(kiosk);
        View root = settings.getWindow().getDecorView();
        // The usage text is not checked at once; runUntil gives it up to 5000 to appear.
        assertTrue(Host.runUntil(() -> findText(root, "(In use: 2 MB)") != null, 5000));
        assertNotNull(findText(root, "Version 1.0"));

        View seekBar = settings.findViewById(R.id.settings_fragment_editions_count_seek_bar);
        // The drag picks up the thumb at index 1, a third of the width, and drops it at index 0.
        // That is a limit of one edition, so 2 on disk minus 1 gives the single deletion the
        // dialog announces.
        drag(seekBar, seekBar.getWidth() / 3f, seekBar.getHeight() / 2f, 0, seekBar.getHeight() / 2f);
        assertTrue(dialogShowing("1 downloaded editions will be deleted to stay within the new limit."));
        clickInDialog("OK");

        // The deletion is waited for, since the count on disk does not drop at once after OK.
        assertTrue(Host.runUntil(() -> FileHelper.getAmountOfEditionsOnDisk() == 1, 5000));
        // Only the edition opened last is left, and index 0 is stored as the new limit.
        assertEquals(List.of(covers.get(0).mEditionId), FileHelper.getDownloadedEditionIds());
        assertEquals(0, PreferencesHelper.getEditionsCountSeekbarIndex());
    }

    /** A cancelled limit keeps the editions and the old limit; a limit above the editions on disk needs no dialog. */
    @Test
    public void cancelledLimitKeepsEverythingAndAHigherLimitIsStoredAtOnce() throws Exception
    {
        MainActivity kiosk = openKiosk();
        List<Cover> covers = DatabaseHelper.getCovers();
        placeDownloadedEditions(covers.get(0).mEditionId, covers.get(1).mEditionId);
        SettingsActivity settings = openSettings(kiosk);
        SnappingSeekBar seekBar = settings.findViewById(R.id.settings_fragment_editions_count_seek_bar);
        // Index 1 is the starting limit that the cancelled drag must leave in place.
        assertEquals(1, seekBar.getSelectedItemIndex());

        drag(seekBar, seekBar.getWidth() / 3f, seekBar.getHeight() / 2f, 0, seekBar.getHeight() / 2f);
        clickInDialog("Cancel");
        // After Cancel the thumb has to return to index 1; Host.run(300) lets that happen before
        // the checks.
        Host.run(300);
        assertEquals(1, seekBar.getSelectedItemIndex());
        assertEquals(1, PreferencesHelper.getEditionsCountSeekbarIndex());
        assertEquals(2, FileHelper.getAmountOfEditionsOnDisk());

        // Dragging to the full width selects index 3. That stop stores Integer.MAX_VALUE as the
        // number of editions to keep, which no disk count can exceed, so no dialog appears.
        drag(seekBar, seekBar.getWidth() / 3f, seekBar.getHeight() / 2f, seekBar.getWidth(), seekBar.getHeight() / 2f);
        assertEquals(3, PreferencesHelper.getEditionsCountSeekbarIndex());
        assertEquals(Integer.MAX_VALUE, PreferencesHelper.getAmountOfEditionsToKeep());
    }

    @Test
    public void versionTapsTurnOnDebugLoggingAndTheDebugScreenChangesBrandingAndRestarts()
    {
        MainActivity kiosk = openKiosk();
        SettingsActivity settings = openSettings(kiosk);
        // Four taps on the version name switch debug logging on and show a toast.
        for (int i = 0; i < 4; i++)
        {
            tap(settings.findViewById(R.id.setting_version_name));
        }
        assertTrue(DebugLogger.isInDebugMode());
        assertEquals("DebugLogging enabled", ShadowToast.getTextOfLatestToast());

        // This tap is expected to lead to the debug branding screen within 5000.
        tap(settings.findViewById(R.id.andi));
        assertTrue(Host.runUntil(() -> Host.current() instanceof DebugBrandingSettingsActivity, 5000));
        tapPreference("Sharing enabled");
        assertFalse(Branding.getBoolean("sharing_enabled"));
        // Leaving the debug screen restarts the app through the splash screen; the 30000 limit
        // allows for the whole restart, and the new MainActivity must be a different instance from
        // kiosk.
        Host.current().onBackPressed();

        assertTrue(Host.runUntil(() -> Host.current() instanceof MainActivity && Host.current() != kiosk, 30000));
        // The null check skips started intents that carry no component, such as implicit ones.
        assertTrue(Host.sStartedActivities.stream().anyMatch(intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(SplashScreenActivity.class.getName())));
        MainActivity restarted = (MainActivity) Host.current();
        // With sharing_enabled turned off, the restarted menu has no Share entry but still has
        // Settings.
        click(restarted, "☺");
        assertNull(findText(restarted.getWindow().getDecorView(), "Share"));
        assertNotNull(findText(restarted.getWindow().getDecorView(), "Settings"));
    }

    /** Every check box on the debug screen turns the branding flag it names off and on again. */
    @Test
    public void debugCheckBoxesToggleTheirBrandingFlags()
    {
        // Each row pairs the check box title shown on the debug screen with the branding key it
        // sets.
        String[][] flags = {
                {"Bookmarks enabled", "bookmarks_enabled"}, {"Help enabled", "help_enabled"},
                {"Deletion mode enabled", "deletion_mode_enabled"}, {"Paypal enabled", "paypal_enabled"},
                {"Registration enabled", "registration_enabled"}, {"Search enabled", "search_enabled"},
                {"Sharing enabled", "sharing_enabled"}, {"Sign in enabled", "sign_in_enabled"},
                {"Voucher enabled", "voucher_enabled"},
                {"Reader hotzone highlighting enabled", "reader_hotzone_highlighting_enabled"},
                {"Reader image gallery enabled", "reader_image_gallery_enabled"},
                {"Filter menu enabled", "filter_menu_enabled"},
                {"Reader page numbers enabled", "reader_page_numbers_enabled"},
                {"Sharing email enabled", "sharing_email_enabled"},
                {"Sharing facebook enabled", "sharing_facebook_enabled"},
                {"Active subscription view enabled", "active_subscription_view_enabled"},
                {"Reader orientation landscape enabled", "reader_orientation_landscape_enabled"},
                {"Reader orientation portrait enabled", "reader_orientation_portrait_enabled"},
                {"Reader selectable text mode enabled", "reader_selectable_text_mode_enabled"},
                {"Reader image gallery swipeable enabled", "reader_image_gallery_swipeable_enabled"},
                {"Reader search highlighting enabled", "reader_search_highlighting_enabled"}};
        Host.launch(new Intent(Host.app(), DebugBrandingSettingsActivity.class));
        for (String[] flag : flags)
        {
            // Each flag is tapped twice, so it ends as shipped and no flag disturbs the ones after
            // it; the title is the assertion message to name the failing row.
            boolean shipped = Branding.getBoolean(flag[1]);
            tapPreference(flag[0]);
            assertEquals(flag[0], !shipped, Branding.getBoolean(flag[1]));
            tapPreference(flag[0]);
            assertEquals(flag[0], shipped, Branding.getBoolean(flag[1]));
        }
    }

    private SettingsActivity openSettings(MainActivity kiosk)
    {
        // "☺" opens the kiosk's right menu, which holds the Settings entry.
        click(kiosk, "☺");
        click(kiosk, "Settings");
        assertTrue(Host.runUntil(() -> Host.current() instanceof SettingsActivity, 5000));
        return (SettingsActivity) Host.current();
    }

    /** Scrolls the debug screen's list to the check box with this title and taps it. */
    private static void tapPreference(String title)
    {
        ListView list = Host.current().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
        {
            // contentEquals is used because getTitle returns a CharSequence, which String.equals
            // would not match unless it were a String too.
            if (title.contentEquals(((Preference) list.getItemAtPosition(i)).getTitle()))
            {
                // ListView only has views for visible rows, so the list is scrolled to the row and
                // given a step to lay it out before findText looks for it.
                list.setSelection(i);
                Host.step();
                tap(findText(list, title));
                return;
            }
        }
        // Reaching here means no row carries this title.
        fail("no check box " + title);
    }

    /** Editions downloaded earlier: one page file of 1 MB each. */
    private static void placeDownloadedEditions(long... editionIds) throws Exception
    {
        for (long editionId : editionIds)
        {
            File pages = new File(FileHelper.getPagesFolderPath(editionId));
            // mkdirs returns false if the folder already exists, so each edition id may be placed
            // only once per test.
            assertTrue(pages.mkdirs());
            // The name is built left to right in long arithmetic and then joined, so edition id 7
            // gives "701.jpg".
            try (RandomAccessFile page = new RandomAccessFile(new File(pages, editionId * 100 + 1 + ".jpg"), "rw"))
            {
                // setLength sizes the file to 1,048,576 bytes without writing any data.
                page.setLength(1024 * 1024);
            }
        }
    }
}
