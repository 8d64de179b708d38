package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.utils.crashreport.CrashReport;
import com.zaltafen.pmx_client.utils.crashreport.DefaultExceptionHandler;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job 46: the app's start (a production build, not a development one) registers its crash
 * handler, which writes an uncaught exception as a report; the next start uploads the reports to
 * an address cut from base_url at ".com/", and a 200 answer deletes the report.
 */
public class CrashReportTest extends AppTestBase
{
    private static File[] reports()
    {
        return Host.app().getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
    }

    @Test
    public void anUncaughtExceptionIsReportedAndUploadedAtTheNextStart() throws Exception
    {
        openKiosk();
        assertTrue(Host.runUntil(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler, 5000));
        Thread crashing = new Thread(() ->
        {
            throw new IllegalStateException("the kiosk broke");
        });
        crashing.start();
        crashing.join();
        File[] reports = reports();
        assertEquals(1, reports.length);
        CrashReport report = new Gson().fromJson(new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8), CrashReport.class);
        assertTrue(report.mStacktrace.startsWith("java.lang.IllegalStateException: the kiosk broke"));
        assertEquals("production", report.mEnvironment);

        // the next start of the app's process
        Host.endProcess();
        Host.boot();
        Host.app().onCreate();
        Host.startFromLauncher();
        assertTrue(Host.runUntil(() -> Host.current() instanceof MainActivity, 30000));
        assertTrue(Host.runUntil(() -> reports().length == 0, 10000));
        assertEquals(1, mServer.getCrashReports().size());
        assertTrue(mServer.getCrashReports().get(0).contains("the kiosk broke"));
    }

    @Test
    public void aStartWhoseReportsAreStillUploadingAlreadyRecordsCrashes() throws Exception
    {
        // the next start finds a report of the last run, and a network that takes its time with it
        Host.endProcess();
        Host.boot();
        Files.write(new File(Host.app().getFilesDir(), "1.stacktrace").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        mServer.holdCrashReports(true);
        Thread.setDefaultUncaughtExceptionHandler(null);
        Host.app().onCreate();
        try
        {
            assertTrue(Host.runUntil(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler, 5000));
        }
        finally
        {
            mServer.holdCrashReports(false);
        }
    }
}
