/*
 * Feeds the search results of one query into a sticky-header list, where each row shows a bold
 * headline and a short text excerpt and each header shows an edition's cover image, title and
 * formatted publication date. The header library groups rows by comparing getHeaderId, which is
 * the edition id, so results of one edition should sit next to each other. Row and header views
 * are reused through holders stored as view tags. getView and getHeaderView first point the shared
 * mHolder or mHeaderHolder field at the current view's holder and only then fill it, so the setup
 * helpers always write into the view being returned.
 */
package com.zaltafen.pmx_client.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseImageAdapter;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;

import java.io.InvalidObjectException;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Adapter handling the search results ({@link android.widget.ListView}).<br>
 * The adapter contains all {@link SearchResult}s for one search query, which
 * can belong to several editions.<br>
 * Two properties will be displayed:<br>
 * - Headline (edition title and page number)<br>
 * - Text ({@value #RESULT_CHAR_COUNT} characters of text)
 *
 */
public class SearchResultsListAdapter extends BaseImageAdapter implements StickyListHeadersAdapter {


	private class ViewHolder {
		private RelativeLayout mSearchResultContainer;
		private TextView mHeadline;
		private TextView mArticleText;
	}

	private class HeaderViewHolder {
		private NetworkImageView mImageView;
		private TextView mEditionTitle;
		private TextView mPublishedAt;
	}

	private static final int RESULT_CHAR_COUNT = 100;
	private static final String LOG_TAG = SearchResultsListAdapter.class.getSimpleName();
	private LayoutInflater mInflater;
	/**
	 * Both holder fields are overwritten on every getView or getHeaderView call, so the setUp
	 * helpers are only valid right after the matching get...AndInitHolder call.
	 */
	private ViewHolder mHolder;
	private HeaderViewHolder mHeaderHolder;

	private List<SearchResult> mSearchResults;


	/**
	 *
	 * @param listViewWrapper StickyListHeader implementation of {@link android.widget.ListView}
	 */
	public SearchResultsListAdapter(StickyListHeadersListView listViewWrapper,
									List<SearchResult> searchResults) {
		// The base class receives the inner ListView wrapped by the sticky-header view, not the
		// wrapper itself.
		super(listViewWrapper.getWrappedList());
		mSearchResults = searchResults;
		mInflater = LayoutInflater.from(listViewWrapper.getContext());
	}


	public void setSearchResults(List<SearchResult> searchResults) {
		// The list is swapped without notifyDataSetChanged, so callers must notify the adapter
		// themselves before the list redraws.
		this.mSearchResults = searchResults;
	}


	@Override
	public int getCount() {
		return mSearchResults.size();
	}


	@Override
	public Object getItem(int position) {
		return mSearchResults.get(position);
	}


	@Override
	public long getItemId(int position) {
		// Row ids come from the result's mId; hasStableIds below returns true, which relies on
		// each id staying tied to the same result.
		return mSearchResults.get(position).mId;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = getViewAndInitHolder(convertView);
		setUpListItemLayout(position);
		return convertView;
	}


	private View getViewAndInitHolder(View convertView) {
		if (convertView == null) {
			convertView = inflateViewAndInitHolder();
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}


	private View inflateViewAndInitHolder() {
		View convertView = mInflater.inflate(R.layout.search_results_list_item, null);
		mHolder = new ViewHolder();
		mHolder.mSearchResultContainer = (RelativeLayout) convertView.findViewById(R.id.search_results_item_container);
		mHolder.mHeadline = (TextView) convertView.findViewById(R.id.search_results_item_headline);
		mHolder.mArticleText = (TextView) convertView.findViewById(R.id.search_results_item_article_text);
		// The holder is kept as the view's tag so a recycled row skips the findViewById lookups.
		convertView.setTag(mHolder);
		return convertView;
	}


	private void setUpListItemLayout(int position) {
		SearchResult searchResult = mSearchResults.get(position);
		setUpBackground(position);
		setUpTexts(searchResult);
	}


	private void setUpBackground(int position) {
		// Even positions get the primary selector and odd ones the secondary, so positions 0, 1, 2
		// come out primary, secondary, primary, giving alternating stripes.
		if ((position % 2) == 0) {
			mHolder.mSearchResultContainer.setBackgroundResource(R.drawable.search_result_primary_selector);
		} else {
			mHolder.mSearchResultContainer.setBackgroundResource(R.drawable.search_result_secondary_selector);
		}
	}


	private void setUpTexts(SearchResult searchResult) {
		// The headline is the string resource formatted with the edition title and the page
		// position as its two arguments.
		String headline = mContext.getString(R.string.search_result_headline_kiosk,
				searchResult.mEditionTitle,
				searchResult.mPagePosition);
		mHolder.mHeadline.setText(headline);
		UiUtils.setTextBold(mHolder.mHeadline);

		// The excerpt length is capped by RESULT_CHAR_COUNT (100); how the text is chosen and cut
		// is left to UiUtils.
		UiUtils.prepareTextViewForSearchResult(searchResult, mHolder.mArticleText,
				RESULT_CHAR_COUNT);
	}


	@Override
	public boolean isEmpty() {
		return mSearchResults.isEmpty();
	}


	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		convertView = getHeaderViewAndInitHolder(convertView);
		setUpListHeaderItemLayout(position);
		return convertView;
	}


	private View getHeaderViewAndInitHolder(View convertView) {
		if (convertView == null) {
			convertView = inflateHeaderViewAndInitHolder();
		} else {
			mHeaderHolder = (HeaderViewHolder) convertView.getTag();
		}
		return convertView;
	}


	private View inflateHeaderViewAndInitHolder() {
		View convertView = mInflater.inflate(R.layout.search_results_list_header_item, null);
		mHeaderHolder = new HeaderViewHolder();
		mHeaderHolder.mImageView = (NetworkImageView) convertView.findViewById(R.id.search_results_header_item_image);
		mHeaderHolder.mEditionTitle = (TextView) convertView.findViewById(R.id.search_results_header_item_edition_title);
		mHeaderHolder.mPublishedAt = (TextView) convertView.findViewById(R.id.search_results_header_item_published_at);
		convertView.setTag(mHeaderHolder);
		return convertView;
	}


	private void setUpListHeaderItemLayout(int position) {
		SearchResult searchResult = mSearchResults.get(position);
		setUpHeaderImage(searchResult);
		trySetUpHeaderTexts(searchResult);
	}


	private void setUpHeaderImage(SearchResult searchResult) {
		// Setting the URL on a recycled header replaces the image it showed before; loading goes
		// through the base class's mImageLoader.
		mHeaderHolder.mImageView.setImageUrl(searchResult.mCoverImageUrl, mImageLoader);
	}


	/**
	 * If date formatting throws, the error is only logged; the title has already been set, but the
	 * date view keeps whatever text it held, which for a recycled header is the previous edition's
	 * date.
	 */
	private void trySetUpHeaderTexts(SearchResult searchResult) {
		try {
			setUpHeaderTexts(searchResult);
		} catch (InvalidObjectException e) {
			Log.e(LOG_TAG, ":: trySetUpHeaderTexts ::" + e.getMessage());
		}
	}


	private void setUpHeaderTexts(SearchResult searchResult) throws InvalidObjectException {
		mHeaderHolder.mEditionTitle.setText(searchResult.mEditionTitle);
		UiUtils.setTextBold(mHeaderHolder.mEditionTitle);
		mHeaderHolder.mPublishedAt.setText(Utils.formatDate(searchResult.mEditionPublishedAt));
	}

	@Override
	public long getHeaderId(int position) {
		// Consecutive results with the same edition id share one header, so this id decides where
		// a new header appears.
		return mSearchResults.get(position).mEditionId;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Every row is reported as enabled, so each result can be clicked.
	 */
	@Override
	public boolean isEnabled(int position) {
		return true;

	}
}
