package com.zaltafen.pmx_client.mvpviews.article;

import android.util.Log;

import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBasePresenter;

public class ArticlePresenter extends MvpPmxBasePresenter<ArticleView> {

    private static final String LOG_TAG = ArticlePresenter.class.getSimpleName();

    private static final String PMX_IDENTIFIER = "pmx://";
    private static final String MAILTO_IDENTIFIER = "mailto:";

    /**
     * Returns true when the URL was taken over here, even if no view was attached to act on it;
     * returns false for anything else.
     */
    public boolean handleUrlIfNeeded(final String url) {
        if (url.contains(PMX_IDENTIFIER)) {
            handleUrl(url);
            return true;
        } else if (url.startsWith(MAILTO_IDENTIFIER)) {
            launchMailActivityIfAllowed(url);
            return true;
        } else
            return false;
    }

    private void launchMailActivityIfAllowed(final String url) {
        if (isViewAttached())
            getView().launchMailActivity(url);
    }

    private void handleUrl(final String url) {
        final int identifierIndex = url.indexOf(PMX_IDENTIFIER);
        final int parametersIndex = identifierIndex + PMX_IDENTIFIER.length();
        final String urlParams = url.substring(parametersIndex);
        final String[] parameters = urlParams.split("/");

        switch (parameters.length) {
            case 1:
                finishViewWithResultShowCoversIfAllowed();
                break;

            case 2:
            case 4:
                tryOpenCoverIfAllowed(parameters);
                break;

            default:
                break;
        }
    }

    private void finishViewWithResultShowCoversIfAllowed() {
        if (isViewAttached())
            getView().finishViewWithResultSwitchToCovers();
    }

    /**
     * A segment that is not a valid long is logged and the click is otherwise dropped, so nothing
     * opens.
     */
    private void tryOpenCoverIfAllowed(final String[] parameters) {
        try {
            openCoversIfAllowed(parameters);
        } catch (final NumberFormatException e) {
            Log.e(LOG_TAG, ":: tryOpenCoverIfAllowed :: ", e);
        }
    }

    private void openCoversIfAllowed(final String[] parameters) throws NumberFormatException {
        // Only segments 1 and 3 are read as numbers; the text of segments 0 and 2 is never
        // checked.
        if (parameters.length == 4) {
            // open on page
            final long coverId = Long.parseLong(parameters[1]);
            final long pageId = Long.parseLong(parameters[3]);
            openCoverOnPageIfAllowed(coverId, pageId);
        } else {
            final long coverId = Long.parseLong(parameters[1]);
            openCoverIfAllowed(coverId);
        }
    }

    private void openCoverOnPageIfAllowed(final long coverId, final long pageId) {
        if (isViewAttached())
            getView().openCoverOnPage(coverId, pageId);
    }

    private void openCoverIfAllowed(final long coverId) {
        if (isViewAttached())
            getView().openCover(coverId);
    }

}
