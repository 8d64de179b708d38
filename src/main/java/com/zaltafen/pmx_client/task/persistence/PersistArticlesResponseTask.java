/*
 * Parses an articles channel from the response, yields its article list as the task result, and
 * stores that list through PersistArticlesCallable.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.util.Log;

import com.zaltafen.pmx_client.callables.persistence.PersistArticlesCallable;
import com.zaltafen.pmx_client.models.Article;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.Reader;
import java.util.List;

public class PersistArticlesResponseTask extends BasePersistJsonResponseTask<List<Article>> {
    private static final String LOG_TAG = PersistArticlesResponseTask.class.getSimpleName();

    public PersistArticlesResponseTask(final TaskListener<List<Article>> taskListener) {
        super(taskListener);
    }

    @Override
    protected List<Article> parseJson(final Reader reader) throws Exception {
        return GsonHelper.parseArticlesChannelFromJson(reader).getArticles();
    }

    @Override
    protected void persistJson(List<Article> article) {
        // A storage failure is only logged and mException is not set, so the task still returns
        // the parsed list as a success.
        try {
            new PersistArticlesCallable(article).call();
        } catch (Exception exception) {
            Log.e(LOG_TAG, " :: persistResponse :: ", exception);
        }
    }
}
