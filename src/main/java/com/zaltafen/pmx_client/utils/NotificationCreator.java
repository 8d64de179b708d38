/*
 * Builds and posts a sound-playing status-bar notification whose tap opens either MainActivity
 * with the news message as an extra or WebViewActivity with a URL. Both public senders build an
 * Intent and hand it to sendInAppNotification, which wraps it in a PendingIntent and passes the
 * built notification to sendNotification, which posts it under one fixed id.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.WebViewActivity;

/**
 * Handles creating and display of push notifications
 */
public class NotificationCreator {
    //----------------------------------------------------------------------------------------------
    // PUBLIC API

    /**
     * creates and sends PMX - iKiosk news push notification
     *
     * @param context - calling activity
     * @param message - content to display to user
     */
    public static void sendKioskNewsNotification(Context context, String message) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("intent_key_push_message_news", message);
        // If MainActivity is already in the task, the activities above it are cleared and the
        // running instance receives this intent through onNewIntent rather than a new copy being
        // started.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sendInAppNotification(context, message, intent);
    }

    private static void sendInAppNotification(Context context, String message, Intent intent) {
        NotificationCompat.Builder builder = getNotificationBuilder(context, context.getString(R.string.app_name), message);
        // FLAG_CANCEL_CURRENT cancels a matching earlier PendingIntent (same target and request
        // code 0; extras are not compared), so a tap delivers this message's extras and not stale
        // ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(contentIntent);
        sendNotification(context, builder.build());
    }

    //----------------------------------------------------------------------------------------------
    // PRIVATE - HELPERS

    private static NotificationCompat.Builder getNotificationBuilder(Context context, String title, String message){
        return new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(Utils.isDeviceVersionAboveKitkat() ? R.drawable.ic_stat_notify_material : R.drawable.ic_stat_notify)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }

    private static void sendNotification(Context context, Notification notification){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The constant id 1 makes each new notification overwrite the one still shown instead of
        // stacking beside it.
        notificationManager.notify(1, notification);
    }

    public static void sendInternalBrowserNotification(Context context, String message, String marketingUrl) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("intent_key_url", marketingUrl);
        sendInAppNotification(context, message, intent);
    }
}
