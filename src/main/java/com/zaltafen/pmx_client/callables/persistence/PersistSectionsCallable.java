/*
 * Saves Section objects by handing the base persistence class the sections DAO from the
 * DatabaseAdapter singleton. It adds no per-item steps of its own.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.Section;

import java.util.List;

public class PersistSectionsCallable extends BasePersistDataCallable<Section>
{
    //==================================================================================================
    // Constructor
    //==================================================================================================
    public PersistSectionsCallable(List<Section> dataObjects)
    {
        super(dataObjects);
    }

    //==================================================================================================
    // Overriden Methods
    //==================================================================================================
    @Override
    protected RuntimeExceptionDao<Section, Integer> getDataObjectDao()
    {
        // This is the only hook overridden here, so every other step of the persistence comes from
        // the base class.
        return DatabaseAdapter.getInstance().getSectionsDao();
    }
}
