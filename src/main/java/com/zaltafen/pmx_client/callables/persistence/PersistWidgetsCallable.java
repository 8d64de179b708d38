/*
 * Saves the widgets of one page. Each widget is stamped with the page ID, and then its data is
 * stored: shared data, specific data and the data holder, each keyed by the widget's mId. Its
 * controls are saved through a nested PersistWidgetControlsCallable before the widget itself goes
 * to the base createOrUpdateData. Old rows are looked up for this page only, and deleting a widget
 * first removes its three kinds of data. A stored widget is kept only if the base test passes and
 * its mContent equals the incoming one.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.models.edition.widgetdata.SharedWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.SpecificWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.WidgetDataHolder;

import java.util.List;

public class PersistWidgetsCallable extends BasePersistDataCallable<Widget>
{
    //==================================================================================================
    // Class Data
    //==================================================================================================
    private static final String LOG_TAG = "PersistWidgetsCallable";

    //==================================================================================================
    // Data
    //==================================================================================================
    private long mPageId;

    //==================================================================================================
    // Constructor
    //==================================================================================================
    public PersistWidgetsCallable(List<Widget> widgets, long pageId)
    {
        super(widgets);
        mPageId = pageId;
    }

    //==================================================================================================
    // Overriden Methods
    //==================================================================================================
    @Override
    protected RuntimeExceptionDao<Widget, Integer> getDataObjectDao()
    {
        return DatabaseAdapter.getInstance().getWidgetsDao();
    }

    //==================================================================================================
    // Protected Methods
    //==================================================================================================
    @Override
    protected void createOrUpdateData(Widget widget)
    {
        // The page ID is set first, so it is already in place when the widget row is written at
        // the end of this method.
        widget.setPageId(mPageId);

        // Data and controls are saved before the widget row. Neither step throws: missing data is
        // ignored silently, and control failures are only logged.
        tryPersistWidgetData(widget);
        persistWidgetControls(widget);

        super.createOrUpdateData(widget);
    }

    private void tryPersistWidgetData(Widget widget)
    {
        try
        {
            // A DataNotInJsonException from getDataHolder is swallowed without logging. In that
            // case the widget is saved with no data rows written.
            persistWidgetData(widget);
        }
        catch (DataNotInJsonException e) {}
    }

    private void persistWidgetData(Widget widget) throws DataNotInJsonException
    {
        WidgetDataHolder dataHolder = widget.getDataHolder();

        // The shared and specific parts are each tried on their own. A missing part skips only
        // itself, and the data holder is still considered afterwards.
        tryPersistSharedWidgetData(dataHolder, widget.mId);
        tryPersistSpecificWidgetData(dataHolder, widget.mId);

        // This step throws no checked exception, so it runs even if both parts above were missing.
        persistWidgetDataHolder(dataHolder, widget.mId);
    }

    private void tryPersistSharedWidgetData(WidgetDataHolder dataHolder, long widgetId)
    {
        try
        {
            persistSharedWidgetData(dataHolder, widgetId);
        }
        catch (DataNotInJsonException e) {}
    }

    private void persistSharedWidgetData(WidgetDataHolder dataHolder, long widgetId) throws DataNotInJsonException
    {
        SharedWidgetData sharedWidgetData = dataHolder.getSharedData();

        // Data is written only when hasData reports content. The widget ID is stamped just before
        // saving, so an empty part is neither stamped nor stored.
        if (sharedWidgetData.hasData())
        {
            sharedWidgetData.mWidgetId = widgetId;
            DatabaseHelper.createOrUpdateSharedWidgetData(sharedWidgetData);
        }
    }

    private void tryPersistSpecificWidgetData(WidgetDataHolder dataHolder, long widgetId)
    {
        try
        {
            persistSpecificWidgetData(dataHolder, widgetId);
        }
        catch (DataNotInJsonException e) {}
    }

    private void persistSpecificWidgetData(WidgetDataHolder dataHolder, long widgetId) throws DataNotInJsonException
    {
        SpecificWidgetData specificWidgetData = dataHolder.getSpecificData();

        // This follows the same rule as the shared data: it is stamped with the widget ID and
        // saved only when it has data.
        if (specificWidgetData.hasData())
        {
            specificWidgetData.mWidgetId = widgetId;
            DatabaseHelper.createOrUpdateSpecificWidgetData(specificWidgetData);
        }
    }

    private void persistWidgetDataHolder(WidgetDataHolder dataHolder, long widgetId)
    {
        // The holder is saved only when it has data. It is stamped with the same widget mId as its
        // shared and specific parts.
        if (dataHolder.hasData())
        {
            dataHolder.mWidgetId = widgetId;
            DatabaseHelper.createOrUpdateWidgetDataHolder(dataHolder);
        }
    }

    private void persistWidgetControls(Widget widget)
    {
        try
        {
            // The controls are read inside the try, so a failure while reading them is logged in
            // the same way as a failure while persisting them.
            List<WidgetControl> widgetControls = widget.getWidgetControls();
            // The nested callable runs at once on this thread, using the widget's mId as the owner
            // of the controls.
            new PersistWidgetControlsCallable(widgetControls, widget.mId).call();
        }
        catch (Exception e)
        {
            // The error is logged with a stack trace and swallowed, so the widget row is still
            // saved without its controls.
            Log.e(LOG_TAG, ":: persistWidgetControls ::" + e, e);
        }
    }

    @Override
    protected void findOldDataObjectsAndDelete()
    {
        // Only the stored widgets of mPageId are passed to the base overload as old data, so
        // widgets on other pages are never candidates.
        List<Widget> oldDataObjects = DatabaseHelper.getAllWidgetsOfPage((mPageId));

        super.findOldDataObjectsAndDelete(oldDataObjects);
    }

    @Override
    protected void deleteDataObject(Widget widget)
    {
        // The widget's three kinds of data are deleted by widget ID before the widget row itself
        // is deleted.
        DatabaseHelper.deleteSharedWidgetData(widget.mId);
        DatabaseHelper.deleteSpecificWidgetData(widget.mId);
        DatabaseHelper.deleteWidgetDataHolder(widget.mId);

        super.deleteDataObject(widget);
    }

    @Override
    protected boolean shouldKeepObjectFromDb(Widget widgetToPersist, Widget widgetFromDb)
    {
        // Both conditions must hold for the stored widget to be kept. TextUtils.equals treats two
        // null contents as equal. For example, if the base test passes but the contents are "a"
        // and "b", the result is false.
        return super.shouldKeepObjectFromDb(widgetToPersist, widgetFromDb) && TextUtils.equals(widgetToPersist.mContent, widgetFromDb.mContent);
    }
}
