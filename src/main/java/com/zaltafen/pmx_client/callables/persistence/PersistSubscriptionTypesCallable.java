/*
 * Saves subscription types through the subscription-types DAO. Before each type is handed to the
 * base createOrUpdateData, DatabaseHelper updates its category IDs.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;

import java.util.List;

public class PersistSubscriptionTypesCallable extends BasePersistDataCallable<SubscriptionType>
{
    //==================================================================================================
    // Constructor
    //==================================================================================================
    public PersistSubscriptionTypesCallable(List<SubscriptionType> dataObjects)
    {
        super(dataObjects);
    }

    //==================================================================================================
    // Overriden Methods
    //==================================================================================================
    @Override
    protected RuntimeExceptionDao<SubscriptionType, Integer> getDataObjectDao()
    {
        return DatabaseAdapter.getInstance().getSubscriptionTypesDao();
    }

    @Override
    protected void createOrUpdateData(SubscriptionType subscriptionType)
    {
        // This runs for every type before the base call and nothing here catches its exceptions. A
        // runtime exception from it leaves this method before the type itself is persisted.
        DatabaseHelper.updateCategoryIdsOfSubscriptionType(subscriptionType);
        super.createOrUpdateData(subscriptionType);
    }
}
