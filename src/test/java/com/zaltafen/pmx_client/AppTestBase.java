package com.zaltafen.pmx_client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zaltafen.pmx_client.activities.HelpKioskActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.reader.HelpReaderActivity;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;
import com.zaltafen.stubserver.PmxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs each test against a fresh server stand-in and a freshly booted host; openKiosk starts the
 * app from its launcher intent as a user does and closes the help screen of the first start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    /**
     * Created for each test in startServerAndHost and stopped after it.
     */
    protected PmxServer mServer;

    @Before
    public void startServerAndHost()
    {
        mServer = PmxServer.start();
        Host.boot();
    }

    @After
    public void stopServerAndApp() throws Exception
    {
        mServer.stop();
        Host.endProcess();
    }

    protected MainActivity openKiosk()
    {
        Host.startFromLauncher();
        assertTrue(Host.runUntil(() -> Host.current() instanceof HelpKioskActivity, 30000));
        click(Host.current(), "Got it");
        assertTrue(Host.runUntil(() -> Host.current() instanceof MainActivity, 5000));
        // The result of this wait is not checked, but clickInDialog asserts the dialog, so Decline
        // must show within 3 s.
        Host.runUntil(() -> dialogShowing("Decline"), 3000);
        clickInDialog("Decline");
        Host.run(1000);
        // the kiosk's first loads (profile, topics) end before the user goes on
        Host.settle(10000);
        return (MainActivity) Host.current();
    }

    protected static boolean dialogShowing(String text)
    {
        return dialogText(text) != null;
    }

    private static View dialogText(String text)
    {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            // getShownDialogs also lists dialogs that were shown and later dismissed, so only
            // those still showing are searched.
            View view = dialog.isShowing() ? findText(dialog.getWindow().getDecorView(), text) : null;
            if (view != null)
            {
                return view;
            }
        }
        return null;
    }

    /** Taps the view showing this text in a dialog on screen. */
    protected static void clickInDialog(String text)
    {
        View view = dialogText(text);
        assertNotNull("no dialog shows " + text, view);
        tap(view);
    }

    /** Taps the visible view showing this text, as a user does. */
    protected static void click(Activity activity, String text)
    {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        tap(view);
    }

    /** A tap lands on the view or on its nearest clickable ancestor; on a list's row it clicks that item. */
    protected static void tap(View view)
    {
        // A row inside an AdapterView is clicked through its list, since performItemClick is what
        // reaches the list's item listener.
        while (!view.isClickable() && view.getParent() instanceof View)
        {
            if (view.getParent() instanceof AdapterView)
            {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                Host.step();
                return;
            }
            view = (View) view.getParent();
        }
        // With no clickable ancestor, the loop ends on the topmost view and this clicks that view.
        view.performClick();
        Host.step();
    }

    /**
     * Holds a finger on the view's centre past the tap and long-press timeouts (a list starts its
     * long-press wait after the tap timeout), then lifts it.
     */
    protected static void longPress(View view)
    {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int ms = 0; ms < ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100; ms += 10)
        {
            Host.step();
        }
        // The up event keeps the down time of the first event, so the view sees a single gesture.
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.step();
    }

    /** Drags a finger over the view from one point to another (view coordinates) and lifts it. */
    protected static void drag(View view, float fromX, float fromY, float toX, float toY)
    {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++)
        {
            Host.step();
            // Ten equal moves with a step before each. For example, dragging from y 990 to 10
            // moves 98 px each time.
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        Host.step();
    }

    protected static View findText(View root, String text)
    {
        // A hidden view and everything under it is skipped. Only root's own visibility is checked,
        // not its ancestors'.
        if (root.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        // contentEquals compares with any CharSequence, styled text included.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
        {
            return root;
        }
        if (root instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                // Depth first; the first match in child order wins.
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the visible views under root, in layout order. */
    protected static List<String> texts(View root)
    {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Shows "All editions", taps the cover with this title and closes the reader's first help. */
    protected static ReaderContainerActivity openReader(MainActivity kiosk, String coverTitle)
    {
        // back on the kiosk it refreshes its profile and may check its topics; a user waits for
        // that before choosing a view
        Host.settle(10000);
        click(kiosk, "≡");
        click(kiosk, "All editions");
        // the grid of "All editions" once it has replaced the kiosk's first screen and holds covers
        assertTrue(Host.runUntil(() -> coversGrid(kiosk) != null, 10000));
        AbsListView grid = coversGrid(kiosk);
        int position = coverPosition(grid, coverTitle);
        // Up to five drags towards the top to load more covers. Each waits up to a second for the
        // count to grow, which may not happen at the end of the list.
        for (int i = 0; i < 5 && position < 0; i++)
        {
            int count = grid.getCount();
            // From 10 px above the bottom to 10 px below the top: a nearly full-height drag.
            drag(grid, grid.getWidth() / 2f, grid.getHeight() - 10, grid.getWidth() / 2f, 10);
            Host.runUntil(() -> grid.getCount() > count, 1000);
            position = coverPosition(grid, coverTitle);
        }
        assertTrue("no cover " + coverTitle, position >= 0);
        // Brings the item on screen so its view exists. getChildAt counts from the first visible
        // position, so position 14 with 12 first visible is child 2.
        grid.setSelection(position);
        Host.step();
        View item = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.performItemClick(item, position, grid.getItemIdAtPosition(position));
        assertTrue(Host.runUntil(() -> Host.find(ReaderContainerActivity.class) != null, 10000));
        // The reader's help may not show; if it is absent after a second, the test goes on without
        // it.
        if (Host.runUntil(() -> Host.current() instanceof HelpReaderActivity, 1000))
        {
            click(Host.current(), "⊗");
        }
        assertTrue(Host.runUntil(() -> Host.current() instanceof ReaderContainerActivity, 5000));
        return (ReaderContainerActivity) Host.current();
    }

    /** Bookmarks the reader's page: a user taps again when the reader dropped the tap (it does while its edition updater runs). */
    protected static void bookmarkPage(Activity reader)
    {
        TextView button = reader.findViewById(R.id.reader_fragment_pulldown_bookmark_button);
        // Each round taps only if the star is not shown yet, then waits up to 2 s for it; rounds
        // repeat for up to 30 s.
        assertTrue(Host.runUntil(() -> {
            if (!"★".contentEquals(button.getText()))
            {
                tap(button);
            }
            return Host.runUntil(() -> "★".contentEquals(button.getText()), 2000);
        }, 30000));
    }

    private static AbsListView coversGrid(MainActivity kiosk)
    {
        AbsListView grid = kiosk.findViewById(R.id.covers_grid);
        // Null until the grid is on screen and holds at least one item, so runUntil can wait on
        // it.
        return grid != null && grid.isShown() && grid.getCount() > 0 ? grid : null;
    }

    private static int coverPosition(AbsListView grid, String title)
    {
        for (int i = 0; i < grid.getCount(); i++)
        {
            // Items that are not Covers are skipped.
            if (grid.getItemAtPosition(i) instanceof Cover && title.equals(((Cover) grid.getItemAtPosition(i)).mTitle))
            {
                return i;
            }
        }
        // -1 when the title is not among the items loaded so far.
        return -1;
    }

    /** The device has an e-mail app. */
    protected static void installMailApp()
    {
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Only an ACTION_SEND intent of type text/html resolves to this app; other intents still
        // find none.
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/html"), mailApp);
    }
}
