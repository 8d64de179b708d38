/*
 * Persists a loaded list of external links with the base delete-then-write rules, using the
 * external links DAO of the shared DatabaseAdapter.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.profile.ExternalLink;

import java.util.List;

public class PersistExternalLinksCallable extends BasePersistDataCallable<ExternalLink> {

    public PersistExternalLinksCallable(List<ExternalLink> externalLinks) {
        super(externalLinks);
    }

    @Override
    protected RuntimeExceptionDao<ExternalLink, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getExternalLinksDao();
    }
}
