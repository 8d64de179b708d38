package com.zaltafen.pmx_client.mvpviews.article;

import com.hannesdorfmann.mosby.mvp.MvpView;

/**
 * View of one article: acts on the pmx:// and mailto: links that ArticlePresenter intercepts.
 */
public interface ArticleView extends MvpView {

    /**
     * Ends the article screen and hands the result back to whichever screen started it.
     */
    void finishViewWithResultSwitchToCovers();

    void openCover(long coverId);

    void openCoverOnPage(long coverId, long pageId);

    /**
     * Takes the whole mailto: URL, not just an address.
     */
    void launchMailActivity(String url);
}
