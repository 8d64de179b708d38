/*
 * Checks the push path end to end against the test server. After the kiosk opens, the server's
 * token list must come to hold the exact token the instance-ID library gives for the app's sender.
 * A GCM receive intent sent straight to the listener service must then post exactly one
 * notification carrying the message text. Sending that notification's content intent must show a
 * dialog with the text and the heading "News" over the same kiosk activity, so no new activity
 * starts.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.utils.gcm.PmxGcmListenerService;

import org.junit.Test;

/**
 * Job 44: the start registers the push token with the server; a GCM message makes a notification
 * whose tap shows the news in the kiosk.
 */
public class PushNotificationTest extends AppTestBase
{
    @Test
    public void startPostsThePushTokenAndAMessageShowsTheNewsInTheKiosk() throws Exception
    {
        MainActivity kiosk = openKiosk();
        String sender = Host.app().getString(R.string.gcm_defaultSenderId);
        String token = InstanceID.getInstance(Host.app()).getToken(sender, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        // The test fetches the token itself and polls the server's list for that exact string,
        // with a 5000 ms limit.
        assertTrue(Host.runUntil(() -> mServer.getPushTokens().contains(token), 5000));

        Host.app().startService(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClass(Host.app(), PmxGcmListenerService.class)
                .putExtra("from", sender)
                .putExtra("message", "A new edition is out"));
        // One step lets the service handle the receive intent before the notification manager's
        // shadow is read.
        Host.step();
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("A new edition is out", shadowOf(notification).getContentText());

        // Sending the content intent plays the tap on the notification; the dialog may take up to
        // 3000 ms to appear.
        notification.contentIntent.send();
        assertTrue(Host.runUntil(() -> dialogShowing("A new edition is out"), 3000));
        assertTrue(dialogShowing("News"));
        assertSame(kiosk, Host.current());
    }
}
