/*
 * Syncs one database table with a freshly loaded list. call() rejects a null list, then deletes
 * stored rows that no loaded object keeps, together with their resources. It then creates or
 * updates every loaded object inside one DAO batch and returns the same list. Subclasses supply
 * the DAO and may narrow which stored rows are candidates for deletion, change the matching rule,
 * or add handling of related rows on write and on delete. cancel() only stops the write loop
 * between items.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.interfaces.HasId;
import com.zaltafen.pmx_client.interfaces.HasResource;

import java.util.List;
import java.util.concurrent.Callable;

public abstract class BasePersistDataCallable<DataObject extends HasId> implements Callable<List<DataObject>> {

    private static final String LOG_TAG = BasePersistDataCallable.class.getSimpleName();

    /**
     * This initializer calls the abstract getter while the base class is being built, before any
     * subclass constructor body runs, so implementations must not rely on subclass fields.
     */
    private final RuntimeExceptionDao<DataObject, Integer> mDataObjectDao = getDataObjectDao();
    private final List<DataObject> mDataObjects;

    private boolean mIsCancelled;

    public BasePersistDataCallable(List<DataObject> dataObjects) {
        mDataObjects = dataObjects;
    }

    protected abstract RuntimeExceptionDao<DataObject, Integer> getDataObjectDao();

    @Override
    public List<DataObject> call() throws Exception {
        checkDataObjects();

        findOldDataObjectsAndDelete();

        addDataObjectToDatabaseAsBatch();

        return mDataObjects;
    }

    protected void checkDataObjects() {
        if (mDataObjects == null) {
            throw new IllegalArgumentException("mDataObjects is null");
        }
    }

    protected void findOldDataObjectsAndDelete() {
        List<DataObject> objectsFromDatabase = mDataObjectDao.queryForAll();
        findOldDataObjectsAndDelete(objectsFromDatabase);
    }

    /**
     * Each stored row is compared with every loaded object, and a row is deleted only if none of
     * them keeps it; an empty loaded list deletes all candidates.
     */
    protected void findOldDataObjectsAndDelete(List<DataObject> objectsFromDatabase) {
        for (DataObject dbObj : objectsFromDatabase) {
            boolean shouldDelete = true;

            for (DataObject loadedObj : mDataObjects) {
                if (shouldKeepObjectFromDb(dbObj, loadedObj)) {
                    shouldDelete = false;
                    break;
                }
            }

            if (shouldDelete) {
                deleteDataObject(dbObj);
            }
        }
    }

    /**
     * The default rule keeps a stored row when its id equals the id of a loaded object.
     */
    protected boolean shouldKeepObjectFromDb(DataObject dbObj, DataObject loadedObj) {
        return dbObj.getId().equals(loadedObj.getId());
    }

    protected void deleteDataObject(DataObject dataObject) {
        // The resources are removed before the row; a failure is only logged, and the row is still
        // deleted.
        tryDeleteResource(dataObject);
        mDataObjectDao.delete(dataObject);
    }

    private void tryDeleteResource(DataObject dataObject) {
        try {
            deleteResource(dataObject);
        } catch (Exception ex) {
            Log.e(LOG_TAG, ":: tryDeleteResource ::" + ex, ex);
        }
    }

    private void deleteResource(DataObject dataObject) throws PageNotFoundException, FileNameExtractionException {
        // Only objects implementing HasResource have files to remove; other types skip this step.
        if (dataObject instanceof HasResource) {
            ((HasResource) dataObject).deleteResources();
        }
    }

    protected void addDataObjectToDatabaseAsBatch() {
        // callBatchTasks runs all the writes as one ORMLite batch instead of one commit per
        // object.
        getDataObjectDao().callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                addDataObjectToDatabase();
                return null;
            }
        });
    }

    protected void addDataObjectToDatabase() {
        // The cancel flag is checked before each item; objects written earlier stay in the table.
        for (int i = 0; i < mDataObjects.size() && !mIsCancelled; i++) {
            createOrUpdateData(mDataObjects.get(i), i);
        }
    }

    /**
     * This overload hands subclasses the list position, and the default ignores it.
     */
    protected void createOrUpdateData(DataObject dataObject, int index) {
        createOrUpdateData(dataObject);
    }

    protected void createOrUpdateData(DataObject dataObject) {
        mDataObjectDao.createOrUpdate(dataObject);
    }

    public void cancel() {
        mIsCancelled = true;
    }
}
