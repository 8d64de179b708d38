/*
 * Drives the review prompt from the kiosk and checks what it stores and starts. The tests move the
 * stored last-ask time back, then make a round trip through the settings screen with returnToKiosk
 * so the kiosk can check the interval again. After that they look at the activity in front and at
 * the intents Host recorded. rate taps a computed point on the rating bar and confirms, so a
 * rating only reaches PreferencesHelper through the prompt's own button. All state is shared
 * through PreferencesHelper and Host.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RatingBar;

import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.ReviewActivity;
import com.zaltafen.pmx_client.activities.SettingsActivity;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

import org.junit.Test;

/**
 * Job 41: the review prompt, shown once the branding's review interval (7 days) has passed; a low
 * rating goes by e-mail to the branding's review address, a high one to the store.
 */
public class ReviewTest extends AppTestBase
{
    /**
     * One day in milliseconds, 86,400,000; the L on the last factor makes the product long, so
     * multiples such as 8 * DAY stay in long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void promptAfterTheIntervalMailsALowRatingAndTheMenuSendsAHighOneToTheStore()
    {
        // An e-mail app is put on the device first so the low rating's mail intent has an app to
        // go to.
        installMailApp();
        MainActivity kiosk = openKiosk();
        // Eight days back is one day past the seven-day interval, so the next return to the kiosk
        // should bring up the prompt.
        PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis() - 8 * DAY);
        returnToKiosk(kiosk);
        assertTrue(Host.current() instanceof ReviewActivity);

        rate(2);
        // The mail is wrapped in a chooser, so the real SENDTO intent is read back from the
        // chooser's EXTRA_INTENT.
        Intent mail = Host.lastStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto: URI the scheme-specific part is the bare address after the colon.
        assertEquals("feedback@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Feedback on PMX Kiosk", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(Host.current() instanceof MainActivity);
        assertEquals(2, PreferencesHelper.getAppReviewValue());

        // Opened from the right menu, the prompt comes up even though the last-ask time was not
        // moved back.
        tap(kiosk.findViewById(R.id.kiosk_toolbar_right_menu_icon));
        click(kiosk, "Rate the app");
        assertTrue(Host.current() instanceof ReviewActivity);
        rate(5);
        // Five stars leads to the store listing, named by the app's package id, not to a mail.
        assertEquals("market://details?id=com.zaltafen.pmx_client", Host.lastStarted(Intent.ACTION_VIEW).getDataString());
        assertEquals(5, PreferencesHelper.getAppReviewValue());
    }

    /** The first start only schedules the prompt; it comes once an interval has passed since, and never after an answer. */
    @Test
    public void promptWaitsForTheIntervalAndStopsAfterAnAnswer()
    {
        MainActivity kiosk = openKiosk();
        // The first start stores a time seven days ahead; the 60000 ms delta allows for one minute
        // between the app's clock read and this one.
        assertEquals(System.currentTimeMillis() + 7 * DAY, PreferencesHelper.getLastReviewAskTime(), 60000);
        assertFalse(Host.current() instanceof ReviewActivity);

        // Six days back is still one day short of the interval, so the kiosk stays in front.
        PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis() - 6 * DAY);
        returnToKiosk(kiosk);
        assertTrue(Host.current() instanceof MainActivity);

        PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis() - 8 * DAY);
        returnToKiosk(kiosk);
        assertTrue(Host.current() instanceof ReviewActivity);
        // Showing the prompt resets the stored time to about now.
        assertEquals(System.currentTimeMillis(), PreferencesHelper.getLastReviewAskTime(), 60000);
        // "Do not ask again" counts as an answer and sets the reviewed flag.
        click(Host.current(), "Do not ask again");
        assertTrue(PreferencesHelper.isAppReviewed());

        // Although the time is past the interval again, the reviewed flag keeps the prompt away.
        PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis() - 8 * DAY);
        returnToKiosk(kiosk);
        assertTrue(Host.current() instanceof MainActivity);
    }

    /** The user leaves the kiosk for the settings and comes back. */
    private static void returnToKiosk(MainActivity kiosk)
    {
        tap(kiosk.findViewById(R.id.kiosk_toolbar_right_menu_icon));
        click(kiosk, "Settings");
        assertTrue(Host.current() instanceof SettingsActivity);
        // The two steps give the finish and the kiosk's return to the front a chance to run before
        // callers read Host.current().
        Host.current().finish();
        Host.step();
        Host.step();
    }

    /** Taps the star of this rating and "Rate now". */
    private static void rate(int stars)
    {
        RatingBar bar = Host.current().findViewById(R.id.rating_bar);
        // Aims at the middle of the wanted star inside the padding: for a 500 px bar without
        // padding, 5 stars and stars = 2, x = 500 * 1.5 / 5 = 150.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - 0.5f) / bar.getNumStars();
        // A drag that starts and ends on the same point acts as a tap there, at half the bar's
        // height.
        drag(bar, x, bar.getHeight() / 2f, x, bar.getHeight() / 2f);
        // The delta is 0 because the tap must give exactly this whole number of stars.
        assertEquals(stars, bar.getRating(), 0);
        click(Host.current(), "Rate now");
    }
}
