/*
 * Parses a page of covers for one category selection and stores it in three steps. First the
 * shared CategorySelection is updated in place with the page numbers and next-page link, then
 * saved. Next, category-cover relations are built from each cover's categories and their parent
 * categories. Last, the covers themselves are stored. Relation and cover storage each catch and
 * log their own failures, so one failing does not stop the other; a failure while saving the
 * selection escapes to the base task and fails it.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.text.TextUtils;
import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistCategoryCoverRelationsCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistCoversCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.profile.CategoryCoverRelation;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class PersistCoversResponseTask extends BasePersistJsonResponseTask<CoversContainer> {
    private static final String LOG_TAG = PersistCoversResponseTask.class.getSimpleName();

    /**
     * Mutated in place by updateCategorySelection and shared with subclasses, which pass it to
     * their own cover storage.
     */
    protected CategorySelection mCategorySelection;

    public PersistCoversResponseTask(CategorySelection categorySelection, TaskListener<CoversContainer> taskListener) {
        super(taskListener);
        mCategorySelection = categorySelection;
    }

    @Override
    protected CoversContainer parseJson(Reader reader) throws Exception {
        return GsonHelper.parseCoversContainerFromReader(reader);
    }

    @Override
    protected void persistJson(CoversContainer coversContainer) {
        // The selection is saved before the relations are built, since each relation takes
        // mCategorySelection.getId().
        updateCategorySelection(coversContainer);
        tryPersistCategoryCoverRelations(coversContainer);
        tryPersistCovers(coversContainer);
    }

    private void updateCategorySelection(CoversContainer coversContainer) {
        mCategorySelection.mCurrentPageNumber = coversContainer.mCurrentPageNumber;
        mCategorySelection.mTotalPages = coversContainer.mTotalPages;
        trySetNextCoversUrlToCategorySelection(coversContainer);
        DatabaseHelper.createOrUpdateCategorySelection(mCategorySelection);
    }

    private void trySetNextCoversUrlToCategorySelection(CoversContainer coversContainer) {
        try {
            mCategorySelection.mNextCoversUrl = coversContainer.getNextUrl();
        } catch (LinkNotInJsonException exception) {
            Log.e(LOG_TAG, ":: trySetNextCoversUrlToCategorySelection ::", exception);
        }
    }

    private void tryPersistCategoryCoverRelations(CoversContainer coversContainer) {
        try {
            PersistCategoryCoverRelationsCallable callable = new PersistCategoryCoverRelationsCallable(getCategoryCoverRelations(coversContainer.getCovers()), mCategorySelection);
            callable.call();
        } catch (Exception exception) {
            Log.e(LOG_TAG, " :: tryPersistCategoryCoverRelations :: ", exception);
        }
    }

    /**
     * Each cover contributes one relation per listed category and per ancestor of that category,
     * all tagged with the selection id. Example: cover 9 listing categories 5 and 6, both with
     * stored parent 2, produces candidates for 2, 5, 2, 6; the second candidate for 2 is skipped
     * when its id string equals the first.
     */
    private List<CategoryCoverRelation> getCategoryCoverRelations(final List<Cover> covers) {
        List<CategoryCoverRelation> categoryCoverRelations = new ArrayList<CategoryCoverRelation>();
        for (final Cover cover : covers) {
            for (final Long categoryId : cover.getCategoryIdsFromJson()) {
                for (final long categoryAndParentId : getCategoryAndParentIds(categoryId)) {
                    CategoryCoverRelation categoryCoverRelation = new CategoryCoverRelation(mCategorySelection.getId(), categoryAndParentId, cover.getId());
                    if (!isContained(categoryCoverRelations, categoryCoverRelation)) {
                        categoryCoverRelations.add(categoryCoverRelation);
                    }
                }
            }
        }
        return categoryCoverRelations;
    }

    /**
     * Adds to the list DatabaseHelper returns, so that list must allow add. The category itself
     * comes after its parents.
     */
    private List<Long> getCategoryAndParentIds(long categoryId) {
        List<Long> parentIds =  DatabaseHelper.getCategoryParentIds(categoryId);
        parentIds.add(categoryId);
        return parentIds;
    }

    /**
     * Linear scan by id string, so building n relations costs up to n squared comparisons.
     */
    private boolean isContained(final List<CategoryCoverRelation> categoryCoverRelations, final CategoryCoverRelation categoryCoverRelation) {
        for (final CategoryCoverRelation relation : categoryCoverRelations) {
            if (TextUtils.equals(relation.getIdString(), categoryCoverRelation.getIdString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Protected so a subclass can swap the callable used to store the covers. Failures are logged
     * and swallowed.
     */
    protected void tryPersistCovers(CoversContainer coversContainer) {
        try {
            PersistCoversCallable callable = new PersistCoversCallable(coversContainer.getCovers(), mCategorySelection);
            callable.call();
        } catch (Exception exception) {
            Log.e(LOG_TAG, ":: tryPersistCategoryCovers ::", exception);
        }
    }


    /**
     * Empty override: neither the AsyncTask cancellation nor the skip flag is set, so calling
     * cancel() never stops persistence for this task or its subclasses.
     */
    @Override
    public void cancel() {}
}
