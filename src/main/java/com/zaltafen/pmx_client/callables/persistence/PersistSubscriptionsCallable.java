/*
 * Saves the user subscriptions that belong to one store type. The deletion of old rows is limited
 * to the stored subscriptions of that same store type, which are looked up through DatabaseHelper.
 * The constructor also writes a debug line with the list size and a readable name for the store
 * type. PersistUserCallable creates one instance for each of store types 0, 1 and 2, so each
 * type's old rows are handled apart from the others.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.server.communication.tools.DebugLogger;

import java.util.List;

public class PersistSubscriptionsCallable extends BasePersistDataCallable<Subscription>
{
    //==================================================================================================
    // Data
    //==================================================================================================
    private int mStoreType;

    //==================================================================================================
    // Constructor
    //==================================================================================================
    public PersistSubscriptionsCallable(List<Subscription> dataObjects, int storeType)
    {
        super(dataObjects);

        mStoreType = storeType;

        // Logging happens when the object is built, even if call is never run.
        printToLog(dataObjects, storeType);
    }

    private void printToLog(List<Subscription> subscriptions, int storeType)
    {
        // A null list is counted as 0, so logging never dereferences null. For example, null gives
        // "Persist 0 subscriptions".
        int subscriptionsSize = subscriptions == null ? 0 : subscriptions.size();

        DebugLogger.i(":: Persist " + subscriptionsSize + " subscriptions of type: " + getStoreTypeName(storeType));
    }

    //==================================================================================================
    // Overriden Methods
    //==================================================================================================
    @Override
    protected RuntimeExceptionDao<Subscription, Integer> getDataObjectDao()
    {
        return DatabaseAdapter.getInstance().getSubscriptionsDao();
    }

    //==================================================================================================
    // Overriden Methods
    //==================================================================================================
    @Override
    protected void findOldDataObjectsAndDelete()
    {
        // The old rows are fetched for mStoreType only and passed to the base overload, instead of
        // whatever candidate set the base class would use by default.
        List<Subscription> oldDataObjects = DatabaseHelper.getUserSubscriptionsOfStoreType(mStoreType);

        super.findOldDataObjectsAndDelete(oldDataObjects);
    }

    //==================================================================================================
    // Private Methods
    //==================================================================================================
    private String getStoreTypeName(int storeType)
    {
        // The label is used only in the debug log line and has no effect on what is persisted.
        String storeTypeStr;

        // 0 = Google, 1 = Amazon, 2 = other stores
        switch (storeType)
        {
            case 0:
                storeTypeStr = "Google";
                break;

            case 1:
                storeTypeStr = "Amazon";
                break;

            case 2:
                storeTypeStr = "Other";
                break;

            // Any value outside 0 to 2, for example 5, is logged with this placeholder text.
            // Persistence still goes ahead with that store type.
            default:
                storeTypeStr = "No expected store type";
                break;
        }

        return storeTypeStr;
    }
}
