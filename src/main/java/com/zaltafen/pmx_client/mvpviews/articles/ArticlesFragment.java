/*
 * Shows the articles of the current section in an animated grid with pull-to-refresh.
 * ArticlesPresenter drives it: cached articles load when the view is created, a server update is
 * requested on each resume and on each pull, and results arrive through showArticles. The
 * presenter toggles the refresh spinner through showProgressIndicator and hideProgressIndicator.
 * Tapping a tile opens the full-screen slider at that tile's position and fires a tracking GET
 * request.
 */
package com.zaltafen.pmx_client.mvpviews.articles;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.ArticlesGridAdapter;
import com.zaltafen.pmx_client.models.Article;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBaseFragment;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;

import java.util.ArrayList;
import java.util.List;

public class ArticlesFragment extends MvpPmxBaseFragment<ArticlesView, ArticlesPresenter> implements ArticlesView {

    private View mLayout;
    private ArticlesGridAdapter mGridAdapter;
    private SwipeRefreshLayout mRefreshLayout;

    public ArticlesFragment() {
    }

    public static ArticlesFragment instantiateDefault(final Context context) {
        return (ArticlesFragment) instantiate(context, ArticlesFragment.class.getName());
    }

    @Override
    @NonNull
    public ArticlesPresenter createPresenter() {
        return new ArticlesPresenter();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated against the container but not attached, so the container's layout params apply
        // to the root view.
        mLayout = inflater.inflate(R.layout.fragment_articles, container, false);
        initViews();
        return mLayout;
    }

    private void initViews() {
        initSwipeRefreshLayout();
        initGridView();
    }

    private void initSwipeRefreshLayout() {
        mRefreshLayout = (SwipeRefreshLayout) mLayout.findViewById(R.id.fragment_articles_swipe_refresh_layout);
        // Two colors alternate in the refresh animation, with each passed twice to fill the four
        // color slots.
        mRefreshLayout.setColorScheme(R.color.kiosk_covers_title, R.color.active, R.color.kiosk_covers_title, R.color.active);
        mRefreshLayout.setEnabled(true);
        mRefreshLayout.setOnRefreshListener(createOnRefreshListener());
    }

    private SwipeRefreshLayout.OnRefreshListener createOnRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull both refreshes the articles and posts an event asking for the sections to
                // update (see ArticlesPresenter).
                presenter.requestUpdatesAsync();
            }
        };
    }

    private void initGridView() {
        final GridView gridView = (GridView) mLayout.findViewById(R.id.fragment_articles_grid);
        // Starts empty; showArticles later replaces the list, so getCount is 0 until the first
        // load arrives.
        mGridAdapter = new ArticlesGridAdapter(gridView, new ArrayList<Article>());
        gridView.setAdapter(mGridAdapter);

        setOnItemClickListener(gridView);
        // This replaces the grid's adapter with an animation wrapper around mGridAdapter. Data and
        // getItem lookups still go through mGridAdapter, which is why it is kept as a field.
        initSwingBottomInAnimation(gridView);
    }

    private void setOnItemClickListener(final GridView gridView) {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
                // Position maps straight onto mGridAdapter's list, which the wrapper does not
                // reorder.
                final Article article = (Article) mGridAdapter.getItem(position);
                // The grid position is passed so the slider can open on the same article, since
                // both load the same section's list.
                ActivityLauncher.launchArticlesSliderActivity(getActivity(), position, 1003);
                // Sends a view-tracking request for the tapped article with the profile token and
                // the public user id in the URL; no callback is passed.
                ServerHelper.sendSimpleGetRequest("https://tracking.service.example/"
                        + Branding.getString("delivery_profile_token") + "-android_article-"
                        + article.mId + "/view?user_id=" + PreferencesHelper.getPublicUserId(), null);
            }
        });
    }

    private void initSwingBottomInAnimation(final GridView gridView) {
        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(mGridAdapter);
        animationAdapter.setAbsListView(gridView);
        gridView.setAdapter(animationAdapter);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads cached rows as soon as the view exists, so the grid fills before the network
        // update that onResume starts.
        presenter.loadArticlesAsync();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.requestUpdatesAsync();
    }

    /**
     * Callers can use this to retry after an empty result. Nothing is requested when at least one
     * article is already shown.
     */
    public void reloadArticlesIfEmpty() {
        if (mGridAdapter.getCount() == 0)
            presenter.requestUpdatesAsync();
    }

    @Override
    public void showProgressIndicator() {
        // post queues the change on the layout's message queue instead of setting it at once from
        // the presenter's callback.
        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(true);
            }
        });
    }

    @Override
    public void hideProgressIndicator() {
        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void showArticles(final List<Article> articles) {
        // Replaces the grid's whole list with the newest result from the presenter.
        mGridAdapter.setArticles(articles);
    }

}
