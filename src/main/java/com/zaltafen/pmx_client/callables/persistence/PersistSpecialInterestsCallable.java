/*
 * Saves SpecialInterest objects by giving the base persistence class the special-interests DAO
 * from the DatabaseAdapter singleton. It overrides nothing else.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;

import java.util.List;

public class PersistSpecialInterestsCallable extends BasePersistDataCallable<SpecialInterest>
{
    //==================================================================================================
    // Constructor
    //==================================================================================================
    public PersistSpecialInterestsCallable(List<SpecialInterest> modelObjects)
    {
        // The list is passed straight to the base constructor. This class keeps no state of its
        // own.
        super(modelObjects);
    }

    //==================================================================================================
    // Overriden Methods
    //==================================================================================================
    @Override
    protected RuntimeExceptionDao<SpecialInterest, Integer> getDataObjectDao()
    {
        // The DAO is looked up on every call from the DatabaseAdapter singleton.
        return DatabaseAdapter.getInstance().getSpecialInterestsDao();
    }
}
