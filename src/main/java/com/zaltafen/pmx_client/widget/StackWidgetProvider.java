package com.zaltafen.pmx_client.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;

/**
 * Implementation of App Widget functionality.
 */
public class StackWidgetProvider extends AppWidgetProvider
{


    public static final String EXTRA_EDITION_ID="com.zaltafen.client.stackwidget.EXTRA_EDITION_ID";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {

        // perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            // Set up the intent that starts the StackViewService, which will
            // provide the views for this collection.
            Intent intent = new Intent(context, StackWidgetService.class);
            // Add the app widget ID to the intent extras.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Putting the intent's own URI into its data makes each widget id's intent distinct.
            // Otherwise the system would see identical intents and share a single factory.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            rv.setRemoteAdapter(appWidgetId, R.id.stackWidgetView, intent);

            Intent i = new Intent(context, MainActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Same reason as above: distinct data keeps each widget's PendingIntent from being
            // merged with another widget's.
            i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));

            // Request code 0 and flags 0 are used for every widget, so only the data URI keeps
            // these PendingIntents apart.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
            rv.setPendingIntentTemplate(R.id.stackWidgetView, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Every broadcast this provider receives, including updates, refreshes the stack data of
        // all its widget instances before the normal dispatch runs.
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, StackWidgetProvider.class);

        int[] appIds = mgr.getAppWidgetIds(cn);
        for (int appId : appIds)
        {
            mgr.notifyAppWidgetViewDataChanged(appId, R.id.stackWidgetView);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }
}
