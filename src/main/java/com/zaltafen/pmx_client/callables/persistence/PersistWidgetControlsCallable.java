/*
 * Saves the controls of one widget. Each control is stamped with the widget ID passed to the
 * constructor before it goes to the base createOrUpdateData. The set of stored controls considered
 * for deletion is limited to those of that same widget. PersistWidgetsCallable creates one
 * instance for each widget it saves.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.edition.WidgetControl;

import java.util.List;

public class PersistWidgetControlsCallable extends BasePersistDataCallable<WidgetControl>
{
    //==================================================================================================
    // Data
    //==================================================================================================
    private final long mWidgetId;

    //==================================================================================================
    // Consturctor
    //==================================================================================================
    public PersistWidgetControlsCallable(List<WidgetControl> widgetControls, long widgetId)
    {
        super(widgetControls);

        mWidgetId = widgetId;
    }

    //==================================================================================================
    // Overriden Methods
    //==================================================================================================
    @Override
    protected RuntimeExceptionDao<WidgetControl, Integer> getDataObjectDao()
    {
        return DatabaseAdapter.getInstance().getWidgetControlsDao();
    }

    //==================================================================================================
    // Protected Methods
    //==================================================================================================
    @Override
    protected void createOrUpdateData(WidgetControl widgetControl)
    {
        // Any widget ID the control already had is overwritten before saving, so every control
        // saved by this instance belongs to mWidgetId.
        widgetControl.setWidgetId(mWidgetId);
        super.createOrUpdateData(widgetControl);
    }

    @Override
    protected void findOldDataObjectsAndDelete()
    {
        // Only this widget's stored controls are handed to the base overload as old data, so other
        // widgets' controls are left untouched.
        List<WidgetControl> oldDataObjects = DatabaseHelper.getWidgetControlsOfWidget(mWidgetId);
        super.findOldDataObjectsAndDelete(oldDataObjects);
    }
}
