/*
 * Loads the current section's articles from the database and hands them to the attached
 * ArticlesView. It also runs the update that fetches new articles and then reloads them. Loads are
 * Rx observables composed with RxHelper.applySchedulers, and their subscriptions are collected so
 * detachView can cancel them together. The presenter registers on the event bus when a view
 * attaches and unregisters on detach, and it reloads whenever a CurrentSectionChangedEvent
 * arrives. Both the grid fragment and the slider activity use it through the same ArticlesView
 * interface.
 */
package com.zaltafen.pmx_client.mvpviews.articles;

import android.util.Log;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.Article;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBasePresenter;
import com.zaltafen.pmx_client.updaters.ArticlesUpdater;
import com.zaltafen.pmx_client.updaters.UpdaterAdapter;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.RxHelper;
import com.zaltafen.pmx_client.utils.ottoevents.CurrentSectionChangedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UpdateSectionsEvent;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class ArticlesPresenter extends MvpPmxBasePresenter<ArticlesView> {

    private static final String LOG_TAG = ArticlesPresenter.class.getSimpleName();

    /**
     * After detachView has unsubscribed it, RxJava unsubscribes any subscription added later as
     * soon as it is added.
     */
    private CompositeSubscription mCompositeSubscription;

    public ArticlesPresenter() {
        super();
        mCompositeSubscription = new CompositeSubscription();
    }

    @Override
    public void attachView(final ArticlesView view) {
        super.attachView(view);
        // Registration is tied to attach, so onCurrentSectionChanged only fires between attachView
        // and detachView.
        tryRegisterEventBus();
    }

    public void loadArticlesAsync() {
        // On success the indicator is hidden again in showArticlesIfAllowed; the error path only
        // logs.
        showProgressIndicatorIfAllowed();
        final Subscription subscription = getArticlesObservable().compose(RxHelper.<List<Article>>applySchedulers())
                .subscribe(new Action1<List<Article>>() {
                    @Override
                    public void call(final List<Article> articles) {
                        showArticlesIfAllowed(articles);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable e) {
                        Log.e(LOG_TAG, ":: loadArticlesAsync :: ", e);
                    }
                });
        mCompositeSubscription.add(subscription);
    }

    private Observable<List<Article>> getArticlesObservable() {
        // fromCallable defers the database query until subscribe, so each load reads the section
        // id current at that moment.
        return Observable.fromCallable(new Callable<List<Article>>() {
            @Override
            public List<Article> call() throws Exception {
                return DatabaseHelper.getArticles(PreferencesHelper.getCurrentSectionId());
            }
        });
    }

    private void showArticlesIfAllowed(final List<Article> articles) {
        if (isViewAttached()) {
            // Both calls are guarded together, so a result that arrives after detach is discarded.
            getView().hideProgressIndicator();
            getView().showArticles(articles);
        }
    }

    public void requestUpdatesAsync() {
        showProgressIndicatorIfAllowed();
        requestArticlesUpdateAsync();
        // The presenter itself only reacts to CurrentSectionChangedEvent, so this event is for
        // other bus subscribers.
        EventBusProvider.getInstance().post(new UpdateSectionsEvent());
    }

    private void showProgressIndicatorIfAllowed() {
        if (isViewAttached())
            getView().showProgressIndicator();
    }

    private void requestArticlesUpdateAsync() {
        // Every outcome hides the indicator, but only a successful database update triggers a
        // reload. A failed response, a failed update or no change leaves the shown list as it is.
        new ArticlesUpdater(new UpdaterAdapter<List<Article>>() {

            @Override
            public void onDatabaseUpdated(final List<Article> data) {
                // loadArticlesAsync shows the indicator again, and the line after it hides it at
                // once. showArticlesIfAllowed hides it again when the rows arrive.
                loadArticlesAsync();
                hideProgressIndicatorIfAllowed();
            }

            @Override
            public void onDatabaseUpdateFailed() {
                hideProgressIndicatorIfAllowed();
            }

            @Override
            public void onResponseFailed(final String message) {
                hideProgressIndicatorIfAllowed();
            }

            @Override
            public void onNothingDidChange() {
                hideProgressIndicatorIfAllowed();
            }

        }).requestUpdate();
    }

    private void hideProgressIndicatorIfAllowed() {
        if (isViewAttached())
            getView().hideProgressIndicator();
    }

    @Override
    public void detachView(final boolean retainInstance) {
        super.detachView(retainInstance);
        tryUnregisterEventBus();
        // The isUnsubscribed check avoids a second unsubscribe when detach is called more than
        // once.
        if (!mCompositeSubscription.isUnsubscribed())
            mCompositeSubscription.unsubscribe();
    }

    /**
     * Reloads from the database only, with no server request, so switching sections shows the
     * cached rows for the new section.
     */
    @Subscribe
    public void onCurrentSectionChanged(final CurrentSectionChangedEvent event) {
        loadArticlesAsync();
    }

}
