package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

import org.junit.Test;

/**
 * Jobs 1 and 2: the start from the launcher into the kiosk, the anonymous account and the kiosk
 * data refresh.
 */
public class StartTest extends AppTestBase
{
    @Test
    public void startCreatesTheAccountAndASecondStartUpdatesIt()
    {
        MainActivity kiosk = openKiosk();
        assertTrue(mServer.getRequests().contains("POST /pmx.com/v4/en/APP/account"));
        String token = PreferencesHelper.getAuthToken();
        assertNotNull(token);
        int users = mServer.getUserCount();

        kiosk.finish();
        Host.step();
        Host.startFromLauncher();
        assertTrue(Host.runUntil(() -> Host.current() instanceof MainActivity, 30000));
        assertTrue(mServer.getRequests().contains("GET /pmx.com/v4/en/APP/account"));
        assertEquals(users, mServer.getUserCount());
        assertEquals(token, PreferencesHelper.getAuthToken());
    }

    @Test
    public void kioskShowsTheServersCoversAndLoadsTheNextPageAtTheEnd()
    {
        MainActivity kiosk = openKiosk();
        assertTrue(mServer.getRequests().contains("GET /pmx.com/v4/en/APP/promotion.json"));
        assertTrue(mServer.getRequests().contains("GET /pmx.com/v4/en/APP/places.json"));
        assertNotNull(findText(kiosk.getWindow().getDecorView(), "News"));

        click(kiosk, "≡");
        click(kiosk, "All editions");
        AbsListView grid = kiosk.findViewById(R.id.covers_grid);
        assertTrue(Host.runUntil(() -> grid.getCount() > 0, 10000));
        assertNotNull(findText(grid, "Culture Summer"));
        int shown = grid.getCount();
        for (int i = 0; i < 5 && grid.getCount() == shown; i++)
        {
            drag(grid, grid.getWidth() / 2f, grid.getHeight() - 10, grid.getWidth() / 2f, 10);
            Host.runUntil(() -> grid.getCount() > shown, 2000);
        }
        assertTrue(grid.getCount() > shown);
        assertFalse(mServer.getRequests().stream().noneMatch(request -> request.contains("page=2")));
    }

    @Test
    public void startEndsInTheKioskWhenTheServerIsUnreachable()
    {
        mServer.stop();
        Host.startFromLauncher();
        assertTrue(Host.runUntil(() -> Host.find(MainActivity.class) != null, 30000));
        Host.run(2000);
        assertNotNull(Host.find(MainActivity.class));
    }
}
