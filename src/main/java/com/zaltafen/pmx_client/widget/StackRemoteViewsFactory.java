/*
 * Feeds a home-screen StackView widget with one item per cover that DatabaseHelper reports as
 * having its image on disk. onCreate and onDataSetChanged load that list into mCovers, and
 * getCount, getViewAt and getItemId all index into the same list, so a position is only valid
 * until the next reload. Each item shows the cover bitmap, title, formatted publish date and a
 * free label, and carries the cover id as a fill-in extra for the click template that
 * StackWidgetProvider sets. A failure loading the image or formatting the date is logged and
 * leaves only that part of the item empty.
 */
package com.zaltafen.pmx_client.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides the behaviour for the Collection in StackView
 */

class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
    /**
     * The tag uses StackWidgetService's name, not this class's, so log entries from here appear
     * under the service's name.
     */
    private final static String LOG_TAG = StackWidgetService.class.getSimpleName();
    /**
     * Starts empty so getCount returns 0 if the host asks before onCreate has loaded anything.
     */
    private List<Cover> mCovers = new ArrayList<>();
    private Context mContext;

    public StackRemoteViewsFactory(Context context, Intent intent)
    {
        mContext = context;
    }

    @Override
    public void onCreate()
    {
        setupAllEmags();
    }

    private void setupAllEmags()
    {
        // Replaces the list reference rather than refilling it, so the list onDestroy clears is
        // always the one from the latest load.
        mCovers = DatabaseHelper.getCoversWithImageOnDisk();
    }

    @Override
    public void onDestroy()
    {
        mCovers.clear();
    }

    @Override
    public int getCount()
    {
        return mCovers.size();
    }

    @Override
    public RemoteViews getViewAt(int position)
    {
        // construct the RemoteViews object
        RemoteViews widgetItem = new RemoteViews(mContext.getPackageName(),
                R.layout.widget_item_layout);

        // The host passes positions from 0 to getCount() - 1; get throws if the list has shrunk
        // since the count was taken.
        Cover cover = mCovers.get(position);
        widgetItem.setImageViewBitmap(R.id.cover_image, tryGetBitmap(cover.mImageUrl));
        widgetItem.setTextViewText(R.id.title, cover.mTitle);
        trySetPublishedAtDate(position, widgetItem);
        // A null or empty price shows the "free" string; any other price sets the text to empty
        // instead of leaving it unset.
        if (TextUtils.isEmpty(cover.mPrice))
        {
            widgetItem.setTextViewText(R.id.free_view, mContext.getString(R.string.free));
        } else
        {
            widgetItem.setTextViewText(R.id.free_view, "");
        }

        // Next, we set a fill-intent which will be used to fill-in the pending intent template
        // which is set on the collection view in StackWidgetProvider.
        Bundle extras = new Bundle();
        // This is the same id getItemId returns, so a click maps to the cover that was drawn.
        extras.putLong(StackWidgetProvider.EXTRA_EDITION_ID, cover.getId());
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        // Make it possible to distinguish the individual on-click
        // action of a given item
        widgetItem.setOnClickFillInIntent(R.id.cover_image, fillInIntent);

        return widgetItem;
    }

    private void trySetPublishedAtDate(int position, RemoteViews widgetItem)
    {
        try
        {
            setPublishedAtDate(position, widgetItem);
        } catch (Exception e)
        {
            // Only the exception message is logged, without the stack trace.
            Log.e(LOG_TAG, ":: trySetPublishedAtDate ::" + e.getMessage());
        }
    }

    private void setPublishedAtDate(int position, RemoteViews widgetItem) throws InvalidObjectException
    {
        // Positions past the end of the list are skipped silently, leaving the date view unset.
        if (mCovers.size() > position)
            widgetItem.setTextViewText(R.id.date, Utils.formatDate(mCovers.get(position).mPublishedAt));
    }

    private Bitmap tryGetBitmap(String imageName)
    {
        try
        {
            return getBitmap(imageName);
        } catch (Exception e)
        {
            Log.e(LOG_TAG, ":: tryGetBitmap ::", e);
            // Returning null leaves the image view without a bitmap, while the title and date
            // still show.
            return null;
        }
    }

    private Bitmap getBitmap(String imageName) throws Exception
    {
        String pathToCover = FileHelper.getPathToCover(imageName);
        if(FileHelper.isExisting(pathToCover))
        {
            return FileHelper.getBitmap(pathToCover, 2);
        }
        // A missing file is reported with a bare Exception so tryGetBitmap treats it like any
        // other load failure.
        throw new Exception();
    }

    @Override
    public RemoteViews getLoadingView()
    {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount()
    {
        // Every item is inflated from the single widget_item_layout.
        return 1;
    }

    @Override
    public long getItemId(int position)
    {
        return mCovers.get(position).getId();
    }

    @Override
    public boolean hasStableIds()
    {
        // True because ids are cover ids, which stay with their covers across reloads.
        return true;
    }

    @Override
    public void onDataSetChanged()
    {
        // Runs after notifyAppWidgetViewDataChanged, which StackWidgetProvider.onReceive calls for
        // each of its widgets on every broadcast.
        setupAllEmags();
    }
}
