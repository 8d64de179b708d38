/*
 * Tests the reader's download against mServer, all on edition 101, "City News January".
 * downloadAndGoBack opens it from the kiosk, waits until the progress bar is hidden and returns,
 * leaving page rows in DatabaseHelper and files on disk. Each test then checks one outcome: the
 * stored page file against the bytes served and EncryptionHelper.decryptFile, the requests made on
 * reopening, or the files after the server stops publishing the edition.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;
import com.zaltafen.pmx_client.utils.io.EncryptionHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The rules the reader's download rests on: page files are stored encrypted and read back as the
 * server sent them; reopening an edition whose link has not changed fetches nothing again; an
 * edition the server no longer publishes (its edition request answers 404) closes the reader and,
 * unless the profile keeps unpublished downloads, its files are deleted.
 */
public class DownloadRulesTest extends AppTestBase
{
    private static final String TITLE = "City News January";
    /**
     * Must be the id of the edition named by TITLE; the edition_request path below also uses it.
     */
    private static final long EDITION_ID = 101;

    /** Opens the edition from the kiosk, lets its download end and goes back to the kiosk. */
    private static void downloadAndGoBack(MainActivity kiosk)
    {
        ReaderContainerActivity reader = openReader(kiosk, TITLE);
        // A hidden progress bar is the sign that the download has ended, with up to 20 s allowed.
        assertTrue(Host.runUntil(() -> reader.findViewById(R.id.reader_fragment_download_progress_bar).getVisibility() == View.GONE, 20000));
        reader.onBackPressed();
        assertTrue(Host.runUntil(() -> Host.current() == kiosk, 5000));
    }

    @Test
    public void pageFilesAreStoredEncryptedAndReadBackAsServed() throws Exception
    {
        downloadAndGoBack(openKiosk());
        Page page = DatabaseHelper.getPagesOfEdition(EDITION_ID).get(0);
        byte[] served;
        // The page is fetched straight from its download URL, outside the app, to get the exact
        // bytes the server sends.
        try (InputStream in = new URL(page.getDownloadUrl()).openStream())
        {
            served = in.readAllBytes();
        }
        // The stored file must differ from the served bytes, yet decrypt to them exactly.
        assertFalse(Arrays.equals(served, Files.readAllBytes(Paths.get(page.getPageFilePath()))));
        assertArrayEquals(served, EncryptionHelper.decryptFile(page.getPageFilePath()));
    }

    @Test
    public void reopeningAnEditionWhoseLinkIsUnchangedFetchesNothingAgain()
    {
        MainActivity kiosk = openKiosk();
        downloadAndGoBack(kiosk);
        // Requests before the reopening are counted so only the ones after it are checked.
        int before = mServer.getRequests().size();
        tap(findText(kiosk.findViewById(R.id.covers_grid), TITLE));
        assertTrue(Host.runUntil(() -> Host.current() instanceof ReaderContainerActivity, 10000));
        Host.run(3000);
        List<String> since = mServer.getRequests().subList(before, mServer.getRequests().size());
        assertTrue(since.contains("GET /pmx.com/v4/en/APP/covers/101/edition_request"));
        // The substring filter does not catch "covers/101/edition_request", since that contains
        // "edition" but not "editions", so only real edition or widget fetches fail this check.
        assertEquals(List.of(), since.stream().filter(r -> r.contains("editions") || r.contains("widgets")).collect(Collectors.toList()));
    }

    @Test
    public void anEditionNoLongerPublishedClosesTheReaderAndIsDeleted()
    {
        // With keep_downloads off, the unpublished edition's files are to be deleted.
        mServer.setProfileFlag("keep_downloads", false);
        MainActivity kiosk = openKiosk();
        downloadAndGoBack(kiosk);
        // From now on the edition request for 101 answers 404.
        mServer.unpublish(EDITION_ID);
        tap(findText(kiosk.findViewById(R.id.covers_grid), TITLE));
        String notPublished = kiosk.getString(R.string.toast_edition_not_published);
        assertTrue(Host.runUntil(() -> notPublished.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(Host.runUntil(() -> Host.current() == kiosk, 5000));
        // The test waits for the edition's folder to disappear, then runs another second and
        // checks again, so a late write that recreates it would fail.
        assertTrue(Host.runUntil(() -> !new File(FileHelper.getPathToEdition(EDITION_ID)).exists(), 5000));
        Host.run(1000);
        assertFalse(new File(FileHelper.getPathToEdition(EDITION_ID)).exists());
    }
}
