package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsListView;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.WebViewActivity;
import com.zaltafen.pmx_client.activities.reader.HelpReaderActivity;
import com.zaltafen.pmx_client.mvpviews.lockscreen.LockScreenActivity;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.location.LocationHelper;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

/**
 * Job 45: free reading time counts down in the reader; when it is over, the server's places
 * check at the device's location decides between the lock screen and reading on at a place,
 * which lasts until the device leaves the place's radius.
 */
public class FreeReadingTest extends AppTestBase
{
    /** Central Station in stubs/server/data/places.json: radius 500 m. */
    private static final double STATION_LAT = 52.5251;
    private static final double STATION_LNG = 13.3694;
    /**
     * The request made when free time is over; both the lock screen and reading on follow its
     * answer.
     */
    private static final String PLACES_CHECK = "GET /pmx.com/v4/en/APP/places/check.json";
    /** About 100 m of latitude. */
    private static final double DEGREES_PER_100_M = 0.0009;

    /**
     * Both switches must be on before the kiosk opens in each test.
     */
    @Before
    public void enableFreeReadingAndGps()
    {
        Branding.setBoolean("free_reading_enabled", true);
        Branding.setBoolean("gps_enabled", true);
    }

    @Test
    public void awayFromEveryPlaceTheReaderLocksWhenTheTimeIsOver()
    {
        // Far from every place in the data, so the places check finds none.
        moveTo(48.0, 2.0);
        // 20 s of free time; running the clock 21 s passes it with a second to spare.
        ReaderContainerActivity reader = openReader(openKiosk(), 20000);
        runClock(Duration.ofSeconds(21));
        assertTrue(Host.runUntil(() -> Host.current() instanceof LockScreenActivity, 5000));
        // The time left ends at exactly zero, not below it.
        assertEquals(0L, PreferencesHelper.getFreeReadingMillisLeft());
        assertTrue(mServer.getRequests().contains(PLACES_CHECK));

        click(Host.current(), "Find out more");
        // With no place, "Find out more" opens the brand's out-of-range URL outside the app.
        assertEquals(Branding.getString("free_reading_out_of_range_action_url"),
                Host.lastStarted(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void atAPlaceReadingGoesOnUntilTheDeviceLeavesItsRadius()
    {
        ReaderContainerActivity reader = readAtPlace(STATION_LAT, STATION_LNG);
        // 4 × 0.0009° ≈ 0.0036°, about 400 m north, which is still inside the 500 m radius.
        moveTo(STATION_LAT + 4 * DEGREES_PER_100_M, STATION_LNG);
        Host.run(500);
        assertSame(reader, Host.current());
        // the next fix comes an update interval later
        runClock(Duration.ofMillis(LocationHelper.LOCATION_UPDATE_INTERVAL));
        // 6 × 0.0009° ≈ 0.0054°, about 600 m, which is outside the 500 m radius, so this fix ends
        // reading.
        moveTo(STATION_LAT + 6 * DEGREES_PER_100_M, STATION_LNG);
        assertTrue(Host.runUntil(() -> Host.current() instanceof LockScreenActivity, 5000));
        assertLeaveNotification("You left Central Station. Free reading has ended.",
                mServer.getRootUrl() + "/web/pages/places.html");
    }

    @Test
    public void leavingAPlaceWithoutItsOwnMessageNotifiesTheDefaults()
    {
        // Market Hall in places.json has neither a message nor an action URL
        readAtPlace(50.9375, 6.9603);
        // The interval passes before the move, so the fix below is one the app acts on.
        runClock(Duration.ofMillis(LocationHelper.LOCATION_UPDATE_INTERVAL));
        moveTo(50.9375 + 4 * DEGREES_PER_100_M, 6.9603);
        assertTrue(Host.runUntil(() -> Host.current() instanceof LockScreenActivity, 5000));
        assertLeaveNotification(Host.app().getString(R.string.free_reading_default_leave_message),
                Branding.getString("free_reading_out_of_range_action_url"));
    }

    /** Opens a reader at this place and lets the free time run out there. */
    private ReaderContainerActivity readAtPlace(double latitude, double longitude)
    {
        moveTo(latitude, longitude);
        ReaderContainerActivity reader = openReader(openKiosk(), 20000);
        runClock(Duration.ofSeconds(21));
        assertTrue(Host.runUntil(() -> mServer.getRequests().contains(PLACES_CHECK), 5000));
        // A second for the places answer to arrive. At a place, the reader stays on screen
        // although no time is left.
        Host.run(1000);
        assertEquals(0L, PreferencesHelper.getFreeReadingMillisLeft());
        assertSame(reader, Host.current());
        return reader;
    }

    /** The notification posted on leaving a place: its message, and a tap opening this page in the app. */
    private static void assertLeaveNotification(String message, String url)
    {
        List<Notification> posted = shadowOf((NotificationManager) Host.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Leaving must post exactly one notification.
        assertEquals(1, posted.size());
        assertEquals(message, posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(url, tap.getStringExtra(WebViewActivity.INTENT_KEY_URL));
    }

    /** Sets the device's location as its GPS would report it. */
    private static void moveTo(double latitude, double longitude)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        // Stamped with the current wall time and elapsed time, so the fix reads as fresh.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Host.step();
    }

    /** Lets the clock run on while the reader is on screen. */
    private static void runClock(Duration duration)
    {
        // idleFor advances the main looper's clock and runs every task due within the duration,
        // including the reader's countdown.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        Host.step();
    }

    /** Opens the first cover of "All editions" with this much free reading time left. */
    private static ReaderContainerActivity openReader(MainActivity kiosk, long millisLeft)
    {
        // Set before the reader opens, so its countdown starts from this value.
        PreferencesHelper.setFreeReadingMillisLeft(millisLeft);
        click(kiosk, "≡");
        click(kiosk, "All editions");
        AbsListView grid = kiosk.findViewById(R.id.covers_grid);
        assertTrue(Host.runUntil(() -> grid.getChildCount() > 0, 10000));
        View item = grid.getChildAt(0);
        // Passes position 0 and its id, as a tap on the first cover would.
        grid.performItemClick(item, 0, grid.getItemIdAtPosition(0));
        assertTrue(Host.runUntil(() -> Host.current() instanceof HelpReaderActivity, 30000));
        // The help screen comes up first; closing it reveals the reader.
        click(Host.current(), "⊗");
        assertTrue(Host.runUntil(() -> Host.current() instanceof ReaderContainerActivity, 5000));
        return (ReaderContainerActivity) Host.current();
    }
}
