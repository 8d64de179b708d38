package com.zaltafen.pmx_client.mvpviews.articles;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.models.Article;

import java.util.List;

/**
 * View of the articles of the current section, with a progress indicator while they load.
 */
public interface ArticlesView extends MvpView {

    /**
     * Paired with hideProgressIndicator. Neither method is called by the other.
     */
    void showProgressIndicator();

    void hideProgressIndicator();

    void showArticles(List<Article> articles);
}
