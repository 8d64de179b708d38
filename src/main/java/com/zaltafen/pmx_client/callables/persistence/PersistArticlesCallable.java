/*
 * Persists a loaded list of articles with the base delete-then-write rules, using the articles DAO
 * of the shared DatabaseAdapter.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.Article;

import java.util.List;

public class PersistArticlesCallable extends BasePersistDataCallable<Article> {

    public PersistArticlesCallable(List<Article> articles) {
        super(articles);
    }

    @Override
    protected RuntimeExceptionDao<Article, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getArticlesDao();
    }
}
