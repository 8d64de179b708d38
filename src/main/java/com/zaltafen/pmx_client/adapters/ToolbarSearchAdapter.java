/*
 * Binds search results to rows that alternate backgrounds and show the result's page position as a
 * headline above a shortened text excerpt. getView takes the context from the parent, then shares
 * the row holder with its helpers through the mHolder field, so those helpers work only inside
 * that call.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class ToolbarSearchAdapter extends BaseToolbarAdapter<SearchResult> {

    private static final String LOG_TAG = ToolbarSearchAdapter.class.getSimpleName();
    /**
     * Character count passed to UiUtils.prepareTextViewForSearchResult for the excerpt.
     */
    public static final int RESULT_CHAR_COUNT = 50;

    private Context mContext;
    /**
     * Starts as an empty list so that addItems works before any setItems.
     */
    private List<SearchResult> mSearchResults = new ArrayList<SearchResult>();
    private ViewHolder mHolder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Must come first: there is no constructor, so mContext stays null until here, and
        // inflation and string formatting need it.
        initContext(parent);
        convertView = getViewAndInitHolder(convertView);
        setUpListItemLayout(position);
        return convertView;
    }

    private void initContext(ViewGroup parent) {
        mContext = parent.getContext();
    }

    private View getViewAndInitHolder(View convertView) {
        // Recycled rows carry their holder as the view tag, set at inflation.
        if(convertView==null) convertView = inflateViewAndInitHolder();
        else mHolder = (ViewHolder) convertView.getTag();
        return convertView;
    }

    private View inflateViewAndInitHolder() {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.search_results_list_item, null);
        mHolder = new ViewHolder();
        mHolder.mSearchResultContainer = (RelativeLayout) convertView.findViewById(R.id.search_results_item_container);
        mHolder.mHeadline = (TextView)convertView.findViewById(R.id.search_results_item_headline);
        mHolder.mText = (TextView)convertView.findViewById(R.id.search_results_item_article_text);
        convertView.setTag(mHolder);
        return convertView;
    }

    private void setUpListItemLayout(int position) {
        SearchResult searchResult = mSearchResults.get(position);
        setUpBackground(position);
        setUpTexts(searchResult);
    }

    private void setUpBackground(int position) {
        // Even positions use the primary selector and odd ones the secondary, giving alternating
        // rows.
        if(position%2 == 0) mHolder.mSearchResultContainer.setBackgroundResource(R.drawable.search_result_primary_selector);
        else mHolder.mSearchResultContainer.setBackgroundResource(R.drawable.search_result_secondary_selector);
    }

    private void setUpTexts(SearchResult searchResult) {
        // Formats the R.string.page resource with the result's mPagePosition.
        String pageNumber = mContext.getString(R.string.page, searchResult.mPagePosition);
        mHolder.mHeadline.setText(pageNumber);
        UiUtils.prepareTextViewForSearchResult(searchResult, mHolder.mText, RESULT_CHAR_COUNT);
    }

    @Override
    public long getItemId(int position) {
        return mSearchResults.get(position).mId;
    }

    @Override
    public Object getItem(int position) {
        return mSearchResults.get(position);
    }

    @Override
    public int getCount() {
        return mSearchResults.size();
    }

    @Override
    public boolean isEmpty() {
        return mSearchResults == null || mSearchResults.isEmpty();
    }

    @Override
    public void setItems(List<SearchResult> searchResults) {
        // Replaces the list by reference, so a later addItems appends into the caller's list.
        mSearchResults = searchResults;
        notifyDataSetChanged();
    }

    @Override
    public void addItems(List<SearchResult> searchResults) {
        mSearchResults.addAll(searchResults);
        notifyDataSetChanged();
    }

    @Override
    public Class<SearchResult> getItemClass() {
        return SearchResult.class;
    }

    @Override
    public String getTitle() {
        // Returns an empty string, unlike the other toolbar adapters, which load a string
        // resource.
        return "";
    }

    private class ViewHolder {
        public TextView mHeadline;
        public TextView mText;
        public RelativeLayout mSearchResultContainer;
    }
}
