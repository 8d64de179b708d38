/*
 * Persists loaded categories and keeps each category's topic in step. Before a category row is
 * written, its topic is stored with a link back to the category. If that fails, the topic stored
 * earlier for the category is removed instead. Deleting a stale category first removes its
 * category-cover relations and its topic, and then the row and its resources through the base
 * class.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.TopicNotFoundException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Topic;

import java.sql.SQLException;
import java.util.List;

public class PersistCategoriesCallable extends BasePersistDataCallable<Category> {

    private static final String LOG_TAG = PersistCategoriesCallable.class.getSimpleName();

    public PersistCategoriesCallable(List<Category> categories) {
        super(categories);
    }

    @Override
    protected RuntimeExceptionDao<Category, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getCategoriesDao();
    }

    @Override
    protected void createOrUpdateData(Category category) {
        // The topic is handled before the category row is written; any exception from reading or
        // storing it drops the stored topic instead of aborting the category.
        tryPersistTopic(category);

        DatabaseHelper.createOrUpdateCategory(category);
    }

    private void tryPersistTopic(Category category) {
        try {
            persistTopic(category);
        } catch (Exception ex) {
            tryDeleteTopic(category);
        }
    }

    private void persistTopic(Category category) throws Exception {
        Topic topic = category.getTopic();
        // The back link is set so that the stored topic row points at this category.
        topic.setCategory(category);

        DatabaseHelper.createOrUpdateTopic(topic);
    }

    private void tryDeleteTopic(Category category) {
        try {
            // TopicNotFoundException means no topic is stored for the category, so there is
            // nothing to delete.
            Topic topic = DatabaseHelper.getTopicOfCategory(category);
            DatabaseHelper.deleteTopic(topic);
        } catch (TopicNotFoundException ex) {
            // no topic stored for this category, nothing to delete
        }
    }

    @Override
    protected void deleteDataObject(Category category) {
        // Relations and the topic are removed before the category row itself, so no related rows
        // point at a deleted category.
        tryDeleteCategoryCoverRelation(category);
        tryDeleteTopic(category);
        super.deleteDataObject(category);
    }

    private void tryDeleteCategoryCoverRelation(Category category) {
        try {
            DatabaseHelper.deleteCategoryCoverRelation(category);
        } catch (SQLException ex) {
            // A failed relation delete is only logged, and the category is deleted anyway.
            Log.e(LOG_TAG, ":: tryDeleteCategoryCoverRelation ::", ex);
        }
    }
}
