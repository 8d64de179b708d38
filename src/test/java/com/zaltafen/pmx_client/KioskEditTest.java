/*
 * The UI tests drive the kiosk through the AppTestBase helpers and wait with Host.runUntil for
 * text marks on the cover grid. They then check the disk through FileHelper and the cover table
 * through DatabaseHelper. Holding a page file on mServer keeps a download unfinished, so a test
 * can act on it while it runs. The last test leaves the screens aside and calls
 * StorageLimitHandler directly, with a listener that only counts allowed openings.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.SettingsActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.StorageLimitHandler;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Kiosk jobs 12 to 14: edit mode deleting downloaded editions and the storage limit when opening
 * an edition, e-mailing the PDF links of editions, cancelling a running download from its cover;
 * and the storage limit rule.
 */
public class KioskEditTest extends AppTestBase
{
    /** Page 4 of City News January: held by the server, it keeps that edition's download running. */
    private static final long JANUARY_PAGE_4 = 10104;

    /**
     * Deletes two editions at once, one fully downloaded and one still downloading, so that both
     * the stored-files path and the running-download path are taken.
     */
    @Test
    public void deletingSelectedEditionsRemovesTheirFilesTheirEditionLinkAndTheRunningDownload() throws Exception
    {
        MainActivity kiosk = openKiosk();
        openReader(kiosk, "Sport Weekly 1");
        AbsListView grid = backToKiosk(kiosk);
        // The first edition must show ✓ before the second is opened, so the two covers selected
        // later are in different states.
        assertTrue(Host.runUntil(() -> findText(grid, "✓") != null, 30000));
        mServer.holdPageFile(JANUARY_PAGE_4);
        openReader(kiosk, "City News January");
        backToKiosk(kiosk);
        assertTrue(Host.runUntil(() -> findText(grid, "Downloading…") != null, 10000));
        // While its download runs, cover 101 (City News January) holds an edition JSON URL, and
        // the end of the test checks that deleting clears it.
        assertNotNull(DatabaseHelper.getCover(101).mEditionJsonUrl);

        closeMenu(kiosk);
        // The long press and the menu entry put the grid into delete mode. The two taps then
        // select the covers, the second one found by its Downloading… label.
        longPress(findText(grid, "Sport Weekly 1"));
        click(kiosk, "Delete editions");
        tap(findText(grid, "Sport Weekly 1"));
        tap(findText(grid, "Downloading…"));
        click(kiosk, "⌫");
        assertTrue(dialogShowing("Delete the 2 selected editions from this device?"));
        clickInDialog("OK");
        // Deletion counts as done once City News January is back under its title and no cover
        // shows ✓.
        assertTrue(Host.runUntil(() -> findText(grid, "City News January") != null && findText(grid, "✓") == null, 5000));
        // Setting the hold to 0 and running the host two more seconds gives the stopped download
        // time to end before the disk is checked.
        mServer.holdPageFile(0);
        Host.run(2000);

        // Both editions, ids 101 and 102, must be gone from the downloaded ids, from their edition
        // folders and from the edition JSON URL of their covers.
        assertEquals(List.of(), FileHelper.getDownloadedEditionIds());
        assertFalse(new File(FileHelper.getPathToEdition(101)).exists() || new File(FileHelper.getPathToEdition(102)).exists());
        assertNull(DatabaseHelper.getCover(101).mEditionJsonUrl);
        assertNull(DatabaseHelper.getCover(102).mEditionJsonUrl);
        assertNull(findText(grid, "○"));
    }

    /**
     * Sets the kept-editions count to its lowest value while one edition is stored, then opens
     * another edition.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void openingAnEditionOverTheStorageLimitDeletesTheLeastRecentlyOpenedOneAfterAsking()
    {
        MainActivity kiosk = openKiosk();
        openReader(kiosk, "City News April");
        AbsListView grid = backToKiosk(kiosk);
        assertTrue(Host.runUntil(() -> findText(grid, "✓") != null, 30000));
        // the user keeps one edition on the device
        click(kiosk, "☺");
        click(kiosk, "Settings");
        assertTrue(Host.runUntil(() -> Host.current() instanceof SettingsActivity, 5000));
        View seekBar = Host.current().findViewById(R.id.settings_fragment_editions_count_seek_bar);
        // The drag starts a third of the way along the seek bar and ends at x 0, the bar's left
        // edge.
        drag(seekBar, seekBar.getWidth() / 3f, seekBar.getHeight() / 2f, 0, seekBar.getHeight() / 2f);
        backToKiosk(kiosk);
        // the kiosk's refresh has dropped its carousel's old pages; the device draws the whole window
        View window = kiosk.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));

        // Dragging 250 pixels upward from just above the grid's bottom brings later covers, Cinema
        // Festival among them, into view.
        drag(grid, grid.getWidth() / 2f, grid.getHeight() - 10, grid.getWidth() / 2f, grid.getHeight() - 260);
        tap(findText(grid, "Cinema Festival"));
        // Opening waits on the dialog: until OK is pressed, no reader exists.
        assertTrue(Host.runUntil(() -> dialogShowing("Storage limit reached"), 5000));
        assertNull(Host.find(ReaderContainerActivity.class));
        clickInDialog("OK");
        assertTrue(Host.runUntil(() -> Host.find(ReaderContainerActivity.class) != null, 10000));
        backToKiosk(kiosk);
        // Worked through: with one edition kept and edition 111 (City News April) stored, opening
        // the new edition deletes 111, so the downloaded ids end as exactly [110].
        assertTrue(Host.runUntil(() -> findText(grid, "✓") != null && FileHelper.getDownloadedEditionIds().equals(List.of(110L)), 30000));
    }

    @Test
    public void pdfLinksOfTheSelectedEditionsGoToTheMailChooser()
    {
        installMailApp();
        MainActivity kiosk = openKiosk();
        AbsListView grid = allEditions(kiosk);
        closeMenu(kiosk);

        drag(grid, grid.getWidth() / 2f, grid.getHeight() - 10, grid.getWidth() / 2f, grid.getHeight() - 260);
        // The half second lets the scroll settle before the cover is looked up by its text.
        Host.run(500);
        longPress(findText(grid, "Culture Summer"));
        click(kiosk, "Send PDFs by e-mail");
        tap(findText(grid, "Culture Summer"));
        tap(findText(grid, "City News April"));
        click(kiosk, "✉");

        // The chooser carries the mail intent in its EXTRA_INTENT extra, so the text is read from
        // that inner intent.
        Intent mail = Host.lastStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        String files = mServer.getRootUrl() + "/files/editions/";
        // Each selected edition adds its title, a colon, a line break, the URL
        // files/editions/<id>/<id>.pdf and a blank line, in tap order: Culture Summer (112) before
        // City News April (111).
        assertEquals("Culture Summer:\n" + files + "112/112.pdf\n\nCity News April:\n" + files + "111/111.pdf\n\n",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(findText(grid, "◉"));
    }

    @Test
    public void cancelIconOfADownloadingCoverStopsTheDownloadAndRemovesItsFiles()
    {
        MainActivity kiosk = openKiosk();
        mServer.holdPageFile(JANUARY_PAGE_4);
        openReader(kiosk, "City News January");
        AbsListView grid = backToKiosk(kiosk);
        assertTrue(Host.runUntil(() -> findText(grid, "Downloading…") != null, 10000));
        // Edition 101 is already listed as downloaded while its page 4 is held and the cover reads
        // Downloading….
        assertEquals(List.of(101L), FileHelper.getDownloadedEditionIds());

        tap(findText(grid, "⊗"));
        // The hold is released only after the tap, so the download cannot finish on its own before
        // the cancel.
        mServer.holdPageFile(0);
        assertTrue(Host.runUntil(() -> findText(grid, "City News January") != null, 10000));
        // Two more seconds of host time let any late page write happen, and the checks below must
        // still find no files.
        Host.run(2000);
        assertNull(findText(grid, "Downloading…"));
        assertNull(findText(grid, "✓"));
        assertEquals(List.of(), FileHelper.getDownloadedEditionIds());
    }

    /**
     * The rule: a new edition opens once fewer editions than the limit (5 by default) are stored,
     * the least recently opened ones deleted to make room; an edition on the device always opens.
     */
    @Test
    public void storageLimitDeletesOnlyTheLeastRecentlyOpenedEditionToMakeRoomForANewOne() throws Exception
    {
        // allEditions waits until the grid holds more than five covers, so covers.get(5) below has
        // an entry.
        allEditions(openKiosk());
        // With the storage-limit dialog off, handleOpenCover goes on without an answer; the
        // listener's dialog callback below does nothing.
        PreferencesHelper.setShowStorageLimitReachedDialog(false);
        List<Cover> covers = DatabaseHelper.getCovers();
        // Five covers get a pages folder holding one 1.jpg, which makes five editions on disk, the
        // default limit. The sixth cover, covers.get(5), stays off the device.
        for (int i = 0; i < 5; i++)
        {
            File pages = new File(FileHelper.getPagesFolderPath(covers.get(i).mEditionId));
            assertTrue(pages.mkdirs() && new File(pages, "1.jpg").createNewFile());
            // Cover 2 gets 1 000 ms and the others 10 000 + 1 000·i ms (10, 11, 13 and 14 s), so
            // cover 2 is the least recently opened.
            covers.get(i).mLastOpenedDate = new Date(1000L * (i == 2 ? 1 : 10 + i));
            DatabaseHelper.updateCover(covers.get(i));
        }
        // A one-element array lets the anonymous listener change the count while capturing only an
        // effectively final variable.
        int[] opened = new int[1];
        StorageLimitHandler handler = new StorageLimitHandler(new StorageLimitHandler.Listener()
        {
            @Override
            public void onOpenCoverAllowed()
            {
                opened[0]++;
            }

            @Override
            public void onShowStorageLimitReachedDialog(DialogInterface.OnClickListener onClickListener,
                    CompoundButton.OnCheckedChangeListener onCheckedChangeListener)
            {
            }

            @Override
            public void onLaunchSettings()
            {
            }
        });

        // Cover 2 is on the device, so it opens at once and nothing is deleted even though the
        // limit is reached.
        handler.handleOpenCover(covers.get(2));
        assertEquals(1, opened[0]);
        assertEquals(5, FileHelper.getAmountOfEditionsOnDisk());

        // Cover 5 is not stored, so the handler deletes cover 2, the oldest by date, and calls
        // back later; this is why the count is waited for. Four editions remain because opening
        // adds no files here.
        handler.handleOpenCover(covers.get(5));
        assertTrue(Host.runUntil(() -> opened[0] == 2, 5000));
        assertEquals(4, FileHelper.getAmountOfEditionsOnDisk());
        assertFalse(FileHelper.getDownloadedEditionIds().contains(covers.get(2).mEditionId));
    }

    /** Shows all editions from the left menu; returns the cover grid once it holds them. */
    private static AbsListView allEditions(MainActivity kiosk)
    {
        click(kiosk, "≡");
        click(kiosk, "All editions");
        assertTrue(Host.runUntil(() -> kiosk.findViewById(R.id.covers_grid) != null
                && ((AbsListView) kiosk.findViewById(R.id.covers_grid)).getCount() > 5, 10000));
        return kiosk.findViewById(R.id.covers_grid);
    }

    /** Goes back from the screens above the kiosk to the kiosk; returns its cover grid. */
    private static AbsListView backToKiosk(MainActivity kiosk)
    {
        // Each back press closes the topmost screen, and 300 ms of host time lets it finish before
        // the loop checks again.
        while (Host.current() != kiosk)
        {
            Host.current().onBackPressed();
            Host.run(300);
        }
        return kiosk.findViewById(R.id.covers_grid);
    }

    /** The left menu stays open beside the covers until a touch on the covers closes it. */
    private static void closeMenu(MainActivity kiosk)
    {
        View screen = kiosk.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart, 5 pixels from the right edge and 300 pixels down, make a
        // tap on the covers beside the open menu.
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, screen.getWidth() - 5, 300, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, screen.getWidth() - 5, 300, 0));
        assertTrue(Host.runUntil(() -> !kiosk.getSlidingMenu().isMenuShowing(), 2000));
    }
}
