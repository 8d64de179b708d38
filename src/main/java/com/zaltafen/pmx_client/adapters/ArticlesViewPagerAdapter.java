/*
 * Pages through articles with one ArticleFragment per article, each built from that article's URL;
 * the list starts empty, so the pager shows nothing until setArticles is called.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zaltafen.pmx_client.models.Article;
import com.zaltafen.pmx_client.mvpviews.article.ArticleFragment;

import java.util.ArrayList;
import java.util.List;

public class ArticlesViewPagerAdapter extends FragmentPagerAdapter {

    private Context mContext;
    private List<Article> mArticles;

    public ArticlesViewPagerAdapter(Context context, FragmentManager fragmentManager) {

        super(fragmentManager);
        mContext = context;
        mArticles = new ArrayList<>();

    }

    @Override
    public Fragment getItem(int position) {

        Fragment result;
        result = ArticleFragment.instantiateWithArgs(mContext, mArticles.get(position).mArticleUrl);
        return result;

    }

    @Override
    public int getCount() {
        return mArticles.size();
    }

    @Override
    public long getItemId(int position) {
        String url = mArticles.get(position).mArticleUrl;
        // The id follows the article URL rather than the slot, so a page stays tied to its article
        // when the list order changes; a null URL falls back to the position.
        return url == null ? position : url.hashCode();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every notifyDataSetChanged treat all current pages as gone, so the
        // pager rebuilds them against the new list.
        return POSITION_NONE;
    }

    public void setArticles(List<Article> articles) {

        mArticles = articles;
        notifyDataSetChanged();

    }

}
