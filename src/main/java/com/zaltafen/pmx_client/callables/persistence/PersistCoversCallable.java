/*
 * Persists loaded covers with their shops and marks covers the user has not seen yet. Each cover
 * is written after its shop is stored or removed. Values kept from the stored cover with the same
 * edition id are copied onto the new one first. Only covers with no category-cover relation are
 * candidates for deletion, and the edition file on disk or a promotion also keeps them. After the
 * first successful run for a selection, the selection is marked as initialized, so later runs flag
 * unknown covers as new.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.ShopNotFoundException;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.Shop;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.List;

public class PersistCoversCallable extends BasePersistDataCallable<Cover> {

    private static final String LOG_TAG = PersistCoversCallable.class.getSimpleName();

    protected CategorySelection mCategorySelection;

    /**
     * mCategorySelection stays null here, so isNewCover() is false and no selection is updated.
     */
    public PersistCoversCallable(List<Cover> covers) {
        super(covers);

    }

    public PersistCoversCallable(List<Cover> covers, CategorySelection categorySelection) {
        super(covers);

        mCategorySelection = categorySelection;
    }

    @Override
    public List<Cover> call() throws Exception {
        // The base sync runs first, so the initialized flag is set only after all covers are
        // written.
        List<Cover> savedObject = super.call();

        updateCategorySelectionIfNeeded();

        return savedObject;
    }

    private void updateCategorySelectionIfNeeded() {
        // On the first load the flag is still false during the writes, so no cover is marked new;
        // a cover that first shows up in a later load gets mIsNew true if the selection has no
        // categories.
        if (mCategorySelection != null && !mCategorySelection.mAreCoversInitialized) {
            mCategorySelection.mAreCoversInitialized = true;

            DatabaseHelper.updateCategorySelection(mCategorySelection);
        }
    }

    @Override
    protected RuntimeExceptionDao<Cover, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getCoversDao();
    }

    @Override
    protected void createOrUpdateData(Cover cover) {
        // Order matters: the shop is stored, stored values are copied onto the cover, and only
        // then is the cover row written.
        tryPersistShop(cover);

        trySetNonJsonFields(cover);

        super.createOrUpdateData(cover);
    }

    private void tryPersistShop(Cover cover) {
        try {
            persistShop(cover);
        } catch (DataNotInJsonException ex) {
            // A cover whose data has no shop loses any shop stored for it earlier.
            tryDeleteShop(cover);
        }
    }

    private void persistShop(Cover cover) throws DataNotInJsonException {
        Shop shop = cover.getShop();
        shop.setCover(cover);

        DatabaseHelper.createOrUpdateShop(shop);
    }

    private void tryDeleteShop(Cover cover) {
        try {
            DatabaseHelper.deleteShopOfCover(cover);
        } catch (ShopNotFoundException ex) {
            // no shop stored for this cover, nothing to delete
        }
    }

    private void trySetNonJsonFields(Cover cover) {
        try {
            setNonJsonFields(cover);
        } catch (CoverNotFoundException ex) {
            // CoverNotFoundException means this edition is not stored yet, so only the new-cover
            // flag is decided.
            handleCoverNotInDatabase(cover);
        }
    }

    protected void handleCoverNotInDatabase(Cover cover) {
        cover.mIsNew = isNewCover();
    }

    protected boolean isNewCover() {
        // A cover counts as new only when a selection is given, its covers were already
        // initialized once, and it has no categories.
        return (mCategorySelection != null && mCategorySelection.mAreCoversInitialized && !mCategorySelection.hasCategories());
    }

    protected void setNonJsonFields(Cover newCover) throws CoverNotFoundException {
        // The purchase flag, edition JSON URL, promotion element and last opened date are taken
        // from the stored cover, so a reload does not reset them; a known cover is never new.
        Cover coverToCopyNonJsonFieldsFrom = DatabaseHelper.getCover(newCover.mEditionId);

        newCover.mIsPurchased = coverToCopyNonJsonFieldsFrom.mIsPurchased;
        newCover.mEditionJsonUrl = coverToCopyNonJsonFieldsFrom.mEditionJsonUrl;
        newCover.setPromotionElement(coverToCopyNonJsonFieldsFrom);

        newCover.mIsNew = false;
        newCover.mLastOpenedDate = coverToCopyNonJsonFieldsFrom.mLastOpenedDate;
    }

    @Override
    protected void findOldDataObjectsAndDelete() {
        // Covers still referenced by a category-cover relation are never candidates for deletion
        // here.
        List<Cover> coversWithoutRelation = DatabaseHelper.getCoversWithoutCategoryCoverRelation();
        findOldDataObjectsAndDelete(coversWithoutRelation);
    }

    @Override
    protected boolean shouldKeepObjectFromDb(Cover dbObj, Cover loadedObj) {
        // A stored cover survives if it is in the loaded list by id, its edition directory exists
        // on disk, or it is promoted.
        return super.shouldKeepObjectFromDb(dbObj, loadedObj) || FileHelper.isExisting(FileHelper.getPathToEdition(dbObj.mEditionId)) || dbObj.isPromoted();
    }

    @Override
    protected void deleteDataObject(Cover cover) {
        // The cover's shop and the bookmarks of its edition are removed before the cover row and
        // its resources.
        tryDeleteShop(cover);
        DatabaseHelper.deleteBookmarks(cover.mEditionId);
        super.deleteDataObject(cover);
    }
}
