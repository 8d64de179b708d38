/*
 * Persists the category-cover relations loaded for one category selection. Old relations are
 * pruned only when the first result page is loaded, and only those of this selection are
 * considered. Later pages just add or update rows. Relations match by their string id.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.text.TextUtils;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.CategoryCoverRelation;
import com.zaltafen.pmx_client.models.profile.CategorySelection;

import java.util.List;

public class PersistCategoryCoverRelationsCallable extends BasePersistDataCallable<CategoryCoverRelation> {

    private CategorySelection mCategorySelection;

    public PersistCategoryCoverRelationsCallable(List<CategoryCoverRelation> categoryCoverRelations, CategorySelection categorySelection) {
        super(categoryCoverRelations);

        mCategorySelection = categorySelection;
    }

    @Override
    protected RuntimeExceptionDao<CategoryCoverRelation, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getCategoryCoverRelationsDao();
    }

    @Override
    protected void findOldDataObjectsAndDelete() {
        // Only page 1 replaces the selection's relations; for page 2 onward no stored relation is
        // deleted, because earlier pages are still valid.
        if (mCategorySelection.mCurrentPageNumber == 1) {
            List<CategoryCoverRelation> relations = DatabaseHelper.getCategoryCoverRelations(mCategorySelection);

            super.findOldDataObjectsAndDelete(relations);
        }
    }

    @Override
    protected boolean shouldKeepObjectFromDb(CategoryCoverRelation dbObj, CategoryCoverRelation loadedObj) {
        // TextUtils.equals is null-safe, so two relations without a string id count as the same.
        return TextUtils.equals(dbObj.getIdString(), loadedObj.getIdString());
    }
}
