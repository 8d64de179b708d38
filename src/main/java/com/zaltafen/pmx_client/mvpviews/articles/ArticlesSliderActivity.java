/*
 * Shows the current section's articles full screen in a ViewPager, one page per article. It reuses
 * ArticlesPresenter through the ArticlesView interface, so the list it loads matches the grid that
 * launched it. The starting page comes from the launch intent, or from saved state after
 * recreation. The selected page is tracked as the user swipes and restored once the articles are
 * loaded into the adapter.
 */
package com.zaltafen.pmx_client.mvpviews.articles;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.hannesdorfmann.mosby.mvp.MvpActivity;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.ArticlesViewPagerAdapter;
import com.zaltafen.pmx_client.models.Article;

import java.util.List;

public class ArticlesSliderActivity extends MvpActivity<ArticlesView, ArticlesPresenter> implements ArticlesView {

    /**
     * Intent extra holding the grid position to open on.
     */
    public static final String INTENT_KEY_ARTICLE_POSITION = "intent_key_article_position";
    /**
     * Bundle key for the page in view when the activity is recreated.
     */
    public static final String STATE_KEY_ARTICLE_POSITION = "state_key_article_position";

    private int mArticlePosition;
    private ViewPager mViewPager;
    private ArticlesViewPagerAdapter mAdapter;
    private View mProgressIndicator;

    @Override
    @NonNull
    public ArticlesPresenter createPresenter() {
        return new ArticlesPresenter();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_activity_articles);
        initArguments(savedInstanceState);
        initViews();
        // Loading starts once the views exist, because the presenter's callbacks touch
        // mProgressIndicator, mAdapter and mViewPager.
        presenter.loadArticlesAsync();
    }

    /**
     * Saved state wins over the intent. For example, if the activity was opened at position 3 and
     * recreated after a swipe to 5, it restores 5; without saved state it uses 3, or 0 when the
     * extra is missing.
     */
    private void initArguments(final Bundle savedInstanceState) {
        final Intent intent = getIntent();
        if (intent != null)
            mArticlePosition = intent.getIntExtra(INTENT_KEY_ARTICLE_POSITION, 0);
        if (savedInstanceState != null)
            mArticlePosition = savedInstanceState.getInt(STATE_KEY_ARTICLE_POSITION, mArticlePosition);
    }

    private void initViews() {
        initProgressIndicator();
        initViewPager();
    }

    private void initProgressIndicator() {
        mProgressIndicator = findViewById(R.id.activity_articles_slider_progress_indicator);
    }

    private void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.activity_articles_slider_view_pager);
        mAdapter = new ArticlesViewPagerAdapter(this, getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Keeps the position current so onSaveInstanceState stores the page the user last
                // selected, not the one the activity opened on.
                mArticlePosition = position;
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });
    }

    public void onClickClose(final View view) {
        finish();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored by initArguments on the next onCreate.
        outState.putInt(STATE_KEY_ARTICLE_POSITION, mArticlePosition);
    }

    @Override
    public void showProgressIndicator() {
        mProgressIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressIndicator() {
        mProgressIndicator.setVisibility(View.GONE);
    }

    @Override
    public void showArticles(final List<Article> articles) {
        // The pager can only move to the position after the adapter holds the articles. A load
        // that finishes after the user has swiped returns the pager to mArticlePosition.
        mAdapter.setArticles(articles);
        mViewPager.setCurrentItem(mArticlePosition);
    }

}
