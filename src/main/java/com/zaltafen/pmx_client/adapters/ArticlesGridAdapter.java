/*
 * Supplies GridView cells for a list of articles, each a square image with a gradient overlay,
 * headline, subline and read counter. getView either inflates a new cell or reuses a recycled one,
 * leaving that cell's ViewHolder in mHolder in both cases. The setUp methods then write the
 * article at that position into whatever mHolder holds, so the holder lookup must come before them
 * on every call. The cell side is the screen width divided by a column count read once from
 * resources in the constructor.
 */
package com.zaltafen.pmx_client.adapters;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseImageAdapter;
import com.zaltafen.pmx_client.models.Article;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.UiUtils;

import java.util.List;

public class ArticlesGridAdapter extends BaseImageAdapter {

    private ViewHolder mHolder;
    private LayoutInflater mInflater;
    private List<Article> mArticles;
    private DisplayMetrics mDisplayMetrics;
    /**
     * Columns per row from R.integer.column_count_articles_grid, used as the divisor for the cell
     * side; a value of 0 would make getView throw ArithmeticException.
     */
    private int mColumnsCount;

    public ArticlesGridAdapter(GridView gridView, List<Article> articles) {
        super(gridView);
        mInflater = LayoutInflater.from(mContext);
        mDisplayMetrics = mContext.getResources().getDisplayMetrics();
        mArticles = articles;
        mColumnsCount = mContext.getResources().getInteger(R.integer.column_count_articles_grid);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View result = null;
        result = getViewAndInitHolder(convertView);
        setUpGridItemLayout(position);
        return result;

    }

    private View getViewAndInitHolder(View convertView) {

        View result;
        if (convertView == null) {
            result = inflateViewAndInitHolder();
        } else {
            result = convertView;
            // A recycled cell carries the holder attached by setTag when it was inflated, so its
            // child views are not looked up again.
            mHolder = (ViewHolder) result.getTag();
        }
        return result;

    }

    private View inflateViewAndInitHolder() {

        View view;
        view = mInflater.inflate(R.layout.grid_item_articles, null);
        mHolder = new ViewHolder();
        mHolder.mImageView = (NetworkImageView) view.findViewById(R.id.grid_item_articles_image);
        mHolder.mHeadlineText = (TextView) view.findViewById(R.id.grid_item_articles_headline_text);
        mHolder.mSublineText = (TextView) view.findViewById(R.id.grid_item_articles_subline_text);
        mHolder.mGradient = (View) view.findViewById(R.id.grid_item_articles_gradient);
        mHolder.mReadCountText = (TextView) view.findViewById(R.id.grid_item_articles_read_count_text);
        mHolder.mReadCountIcon = view.findViewById(R.id.grid_item_articles_read_count_icon);
        view.setTag(mHolder);
        return view;

    }

    private void setUpGridItemLayout(int position) {

        Article article = mArticles.get(position);
        setUpImage(article);
        setUpTexts(article);
        setUpGradient();

    }

    private void setUpImage(Article article) {

        // Integer division truncates: 1080 px wide with 3 columns gives 360, so the image is 360
        // by 360; 1000 px with 3 columns gives 333, and the remainder is dropped.
        int width = (int) (mDisplayMetrics.widthPixels / mColumnsCount);
        mHolder.mImageView.setImageUrl(article.mImageUrl, mImageLoader);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
        mHolder.mImageView.setLayoutParams(params);

    }

    private void setUpTexts(Article article) {

        // One visibility value drives both the counter text and its icon, so they show or hide
        // together according to the stories_counter_enabled branding flag.
        Integer visibility = Branding.getVisibilityForBoolean("stories_counter_enabled");
        mHolder.mHeadlineText.setText(article.mHeadline);
        mHolder.mSublineText.setText(article.getSubline());
        mHolder.mReadCountText.setText(String.valueOf(article.mReadCount));
        mHolder.mReadCountText.setVisibility(visibility);
        mHolder.mReadCountIcon.setVisibility(visibility);

    }

    private void setUpGradient() {

        // Same width calculation as setUpImage, so the gradient square matches the image square.
        int width = (int) (mDisplayMetrics.widthPixels / mColumnsCount);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
        mHolder.mGradient.setLayoutParams(params);
        // The gradient's background drawable is given black on every bind.
        UiUtils.setColor(mHolder.mGradient.getBackground(), Color.BLACK);

    }

    @Override
    public int getCount() {
        return mArticles.size();
    }

    @Override
    public Object getItem(int position) {
        return mArticles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private class ViewHolder {

        private NetworkImageView mImageView;
        private TextView mHeadlineText;
        private TextView mSublineText;
        private TextView mReadCountText;
        private View mGradient;
        private View mReadCountIcon;

    }

    /**
     * Replaces the list reference rather than copying into it, then has the grid rebind its cells
     * from the new list.
     */
    public void setArticles(List<Article> articles) {

        mArticles = articles;
        notifyDataSetChanged();

    }

}
