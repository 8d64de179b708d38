/*
 * Persists an additional page of covers on top of those already stored. It keeps the shop handling
 * and the copying of stored values from the cover sync, but deletes nothing and never flags an
 * unknown cover as new.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;

import java.util.List;

public class PersistNextCoversCallable extends PersistCoversCallable {

    public PersistNextCoversCallable(List<Cover> covers) {
        super(covers);
    }

    public PersistNextCoversCallable(List<Cover> covers, CategorySelection categorySelection) {
        super(covers, categorySelection);
    }

    @Override
    protected void handleCoverNotInDatabase(Cover cover) {
        cover.mIsNew = false;
    }

    @Override
    protected void findOldDataObjectsAndDelete() {
        // covers already in the database are kept when further covers are added
    }
}
