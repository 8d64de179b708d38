/*
 * Persists a loaded list of places with the base delete-then-write rules, using the places DAO of
 * the shared DatabaseAdapter.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.profile.Place;

import java.util.List;

public class PersistPlacesCallable extends BasePersistDataCallable<Place> {

    public PersistPlacesCallable(List<Place> places) {
        super(places);
    }

    @Override
    protected RuntimeExceptionDao<Place, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getPlacesDao();
    }

}
