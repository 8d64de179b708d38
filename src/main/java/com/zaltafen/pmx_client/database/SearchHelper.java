/*
 * Searches text widgets of stored editions for a phrase, either synchronously within one edition
 * or, for a category selection, through the server with the local database as fallback. Each entry
 * point first resets the shared phrase, widget and result fields. Local candidates come from a SQL
 * LIKE query and are kept only if their HTML-stripped text contains the phrase, then enriched with
 * page and cover data. The category search returns nothing directly: background tasks post a
 * SearchFinishedEvent, and a server failure first posts a SearchFailedEvent and then searches the
 * disk.
 */
package com.zaltafen.pmx_client.database;

import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.zaltafen.pmx_client.callables.persistence.PersistNextCoversCallable;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchFilterParams;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.SearchFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SearchFinishedEvent;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SearchHelper
{
	private static final String LOG_TAG = SearchHelper.class.getSimpleName();

	/** The minimum amount of characters in a search phrase which must be entered by the user. */
	public static final int MIN_SEARCH_PHRASE_LENGTH = 2;

	/** The phrase to search for. */
	private String mSearchPhrase = "";
	/** Temporary list of TextWidgets of the searched phrase. */
	private List<Widget> mTextWidgets = new ArrayList<>();

	/** Array list with all edition search result items of the searched phrase. */
	private List<SearchResult> mSearchResults = new ArrayList<>();

	/**
	 * Do a search for a phrase inside all contents of all available articles of a single edition.
	 *
	 * @param editionId
	 *            the id of the edition to be searched in
	 * @param searchPhrase
	 *            the key word(s) to search for
	 * @return the search results of all text widgets containing the phrase, or an empty list if the query failed.
	 */
	public List<SearchResult> getSearchResultsOfEdition(long editionId, String searchPhrase)
	{
		// Runs on the calling thread and posts no events, unlike the category search; only
		// SQLException is turned into an empty list here, since per-widget failures are already
		// swallowed further down.
		try
		{
			initSearchHelper(searchPhrase);
			return querySearchInSingleEdition(editionId);
		}
		catch (SQLException ex)
		{
			Log.e(LOG_TAG, ":: getSearchResultsOfEdition ::" + ex, ex);
			return new ArrayList<>();
		}
	}

	private void initSearchHelper(String searchPhrase)
	{
		// These fields are shared by every search path, so they must be reset before any query
		// appends to them.
		mSearchPhrase = searchPhrase;
		mSearchResults.clear();
		mTextWidgets.clear();
	}

	private List<SearchResult> querySearchInSingleEdition(long editionId) throws SQLException
	{
		String searchPhrase = prepareSearchPhrase();
		QueryBuilder<Page, Integer> pagesQueryBuilder = DatabaseAdapter.getInstance().getPagesDao().queryBuilder();
		QueryBuilder<Widget, Integer> widgetQueryBuilder = DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();

		pagesQueryBuilder.selectColumns("id");
		pagesQueryBuilder.where().eq("edition_id", editionId);
		Where<Widget, Integer> widgetWhere = widgetQueryBuilder.where();
		// The widget must sit on a page whose id is returned by the subquery for this edition, be
		// of type "text", and have content matching the wildcard pattern. The LIKE runs on the raw
		// stored content, markup included.
		widgetWhere.and(widgetWhere.in("page_id", pagesQueryBuilder), widgetWhere.eq("type", "text"), widgetWhere.like("content", searchPhrase));
		// Ascending page order makes hits appear in reading order before the final sort.
		widgetQueryBuilder.orderBy("page_id", true);

		// Replaces rather than extends the list, unlike the disk search for a category selection,
		// which appends once per page.
		mTextWidgets = widgetQueryBuilder.query();
		return parseTextWidgetsToSearchResults();
	}

	private String prepareSearchPhrase()
	{
		// Wraps the phrase in SQL wildcards so it matches anywhere in the column, e.g. "ab"
		// becomes "%ab%". Any "%" or "_" typed by the user also acts as a wildcard here.
		return "%" + mSearchPhrase + "%";
	}

	private List<SearchResult> parseTextWidgetsToSearchResults()
	{
		for (int i = 0; i < mTextWidgets.size(); i++)
		{
			tryAddSearchResult(i);
		}
		// Results are appended to mSearchResults in widget order and sorted through Utils.sortById
		// with the flag true before being returned.
		return Utils.sortById(mSearchResults, true);
	}

	private void tryAddSearchResult(int index)
	{
		try
		{
			// Any exception, such as a missing page or cover, is logged and only this widget is
			// skipped, so one broken record cannot abort the whole search.
			addSearchResult(index);
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, ":: tryAddSearchResult ::" + ex, ex);
		}
	}

	private void addSearchResult(int index) throws CoverNotFoundException, EditionNotFoundException, PageNotFoundException
	{
		Widget textWidget = mTextWidgets.get(index);
		// Html.fromHtml drops the markup, and tabs and newlines are removed, so the stored article
		// text is a single line of visible text.
		String widgetContentString = Html.fromHtml(textWidget.mContent).toString().replaceAll("\t", "").replaceAll("\n", "");
		// Second filter after the SQL match: a widget whose phrase occurs only inside tags or
		// attributes is dropped here.
		if (isSearchPhraseContained(widgetContentString))
		{
			Page page = DatabaseHelper.getPage(textWidget.getPageId());
			SearchResult searchResult = createSearchResult(index, textWidget);
			searchResult.mArticleText = widgetContentString;
			searchResult.mPagePosition = page.mPosition;
			searchResult.mPageId = textWidget.getPageId();
			// The page lookup supplies both position and index; the page id is set again from the
			// widget, as createSearchResult already did.
			searchResult.mPageIndex = page.mIndex;
			mSearchResults.add(searchResult);
		}
	}

	private boolean isSearchPhraseContained(String value)
	{
		// Case-insensitive substring test; empty or null text never matches. Example: phrase "Ab"
		// and text "The abbey" are lowercased to "ab" and "the abbey", which matches.
		return !TextUtils.isEmpty(value) && value.toLowerCase().contains(mSearchPhrase.toLowerCase());
	}

	private SearchResult createSearchResult(int index, Widget textWidget) throws CoverNotFoundException
	{
		// The index is the widget's position in mTextWidgets, so it depends on query order.
		SearchResult searchResult = new SearchResult(index, textWidget.getEditionId());
		searchResult.mSearchPhrase = mSearchPhrase;
		searchResult.mTextWidgetId = textWidget.mId;
		searchResult.mPageId = textWidget.getPageId();
		addCoverInfoToSearchResult(textWidget, searchResult);
		return searchResult;
	}

	private void addCoverInfoToSearchResult(Widget textWidget, SearchResult searchResult) throws CoverNotFoundException
	{
		// Throws CoverNotFoundException when the edition has no stored cover, which drops this hit
		// in tryAddSearchResult.
		Cover cover = DatabaseHelper.getCover(textWidget.getEditionId());
		searchResult.mEditionTitle = cover.mTitle;
		searchResult.mEditionPublishedAt = cover.mPublishedAt;
		searchResult.mCoverImageUrl = cover.mImageUrl;
	}

	private void invokeSearchFinished(List<SearchResult> searchResults)
	{
		EventBusProvider.getInstance().post(new SearchFinishedEvent(searchResults));
	}

	private void invokeSearchFailed()
	{
		EventBusProvider.getInstance().post(new SearchFailedEvent());
	}

	/**
	 * Do a search for a phrase inside all contents of all available articles of all the given editions.
	 */
	public void doSearchInEditionsOfCategorySelection(CategorySelection categorySelection, String searchPhrase)
	{
		initSearchHelper(searchPhrase);
		// Online search needs both a network and the preference switched on; otherwise the local
		// database is searched in the background.
		if (NetworkHelper.isNetworkAvailable() && PreferencesHelper.isOnlineSearchEnabled())
		{
			trySendSearchRequestForCategorySelection(categorySelection);
		}
		else
		{
			doSearchInEditionsOfCategorySelectionOnDiskAsync(categorySelection);
		}
	}

	private void trySendSearchRequestForCategorySelection(CategorySelection categorySelection)
	{
		try
		{
			sendSearchRequestForCategorySelection(categorySelection);
		}
		catch (ApiNotInitializedException ex)
		{
			Log.e(LOG_TAG, ":: trySendSearchRequestForCategorySelection ::", ex);
			// An uninitialized API is handled like a failed request: failure event, then disk
			// search.
			handleSearchAtServerForCategorySelectionFailed(categorySelection);
		}
	}

	private void sendSearchRequestForCategorySelection(CategorySelection categorySelection) throws ApiNotInitializedException
	{
		// The request body is the JSON of the phrase together with the category selection; the
		// listener keeps the selection for a possible disk fallback.
		ServerHelper.sendSearchRequest(new SearchFilterParams(mSearchPhrase, categorySelection).toJson(), createSearchRequestListener(categorySelection));
	}

	private RequestListener<Reader> createSearchRequestListener(final CategorySelection categorySelection)
	{
		return new RequestListener<Reader>()
		{
			@Override
			public void onResponse(Reader responseReader, int statusCode)
			{
				// The reader is consumed on a background task; the status code is not consulted.
				handleSearchResultAsync(responseReader);
			}

			@Override
			public void onResponseFailed(Exception fail)
			{
				// Failed requests fall back to the local database for the same selection.
				Log.e(LOG_TAG, ":: onResponseFailed :: " + "search failed with phrase: " + mSearchPhrase, fail);

				handleSearchAtServerForCategorySelectionFailed(categorySelection);
			}
		};
	}

	private void handleSearchResultAsync(final Reader responseReader)
	{
		Utils.executeBackgroundTask(new AsyncTask<Void, Void, List<SearchResult>>()
		{
			@Override
			protected List<SearchResult> doInBackground(Void... params)
			{
				return tryGetSearchResultsFromResponse(responseReader);
			}

			@Override
			protected void onPostExecute(List<SearchResult> searchResults)
			{
				super.onPostExecute(searchResults);
				// A parsing or persistence error yields an empty list, so callers get a finished
				// event with no results rather than a failed event.
				invokeSearchFinished(searchResults);
			}
		});
	}

	private List<SearchResult> tryGetSearchResultsFromResponse(Reader responseReader)
	{
		try
		{
			return getSearchResultsFromResponse(responseReader);
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, ":: getSearchResultsFromResponseIfPossible ::", ex);
		}
		return new ArrayList<>();
	}

	private List<SearchResult> getSearchResultsFromResponse(Reader responseReader) throws Exception
	{
		List<Cover> covers = GsonHelper.parseCoversContainerFromReader(responseReader).getCovers();
		// Covers are stored before results are built, so their editions are available locally; a
		// failure here propagates and leads to the empty list in tryGetSearchResultsFromResponse.
		persistCovers(covers);
		return getSearchResultsFromCovers(covers);
	}

	private void persistCovers(List<Cover> covers) throws Exception
	{
		new PersistNextCoversCallable(covers).call();
	}

	private List<SearchResult> getSearchResultsFromCovers(List<Cover> covers)
	{
		List<SearchResult> searchResults = new ArrayList<>();
		for (Cover cover : covers)
		{
			searchResults.addAll(getSearchResultsFromCover(cover));
		}
		return searchResults;
	}

	private List<SearchResult> getSearchResultsFromCover(Cover cover)
	{
		List<SearchResult> searchResults = new ArrayList<>();
		List<SearchResult> coverSearchResults = cover.getSearchResults();
		for (int i = 0; i < coverSearchResults.size(); i++)
		{
			SearchResult searchResult = coverSearchResults.get(i);
			searchResult.mEditionId = cover.mEditionId;
			// Ids restart at zero for each cover, so they are unique only within one edition: two
			// covers with two hits each give ids 0, 1, 0, 1.
			searchResult.mId = i;
			searchResult.mSearchPhrase = mSearchPhrase;
			searchResult.mEditionTitle = cover.mTitle;
			searchResult.mEditionPublishedAt = cover.mPublishedAt;
			searchResult.mCoverImageUrl = cover.mImageUrl;
			// Converts the server's position to an index by subtracting one, e.g. position 3
			// becomes index 2.
			searchResult.mPageIndex = searchResult.mPagePosition - 1;
			searchResults.add(searchResult);
		}
		return searchResults;
	}

	private void handleSearchAtServerForCategorySelectionFailed(CategorySelection categorySelection)
	{
		// The failure event is posted first, then a disk search runs in the background and posts
		// its results in a finished event.
		invokeSearchFailed();
		doSearchInEditionsOfCategorySelectionOnDiskAsync(categorySelection);
		// The dialog is dismissed right away, while the disk search is still running.
		ProgressDialogHelper.dismiss();
	}

	private void doSearchInEditionsOfCategorySelectionOnDiskAsync(final CategorySelection categorySelection)
	{
		Utils.executeBackgroundTask(new AsyncTask<Void, Void, List<SearchResult>>()
		{
			@Override
			protected List<SearchResult> doInBackground(Void... params)
			{
				return doSearchInEditionsOfCategorySelectionOnDisk(categorySelection);
			}

			@Override
			protected void onPostExecute(List<SearchResult> searchResults)
			{
				super.onPostExecute(searchResults);
				invokeSearchFinished(searchResults);
			}
		});
	}

	private List<SearchResult> doSearchInEditionsOfCategorySelectionOnDisk(CategorySelection categorySelection)
	{
		try
		{
			return queryInEditionsOfCategorySelectionOnDisk(categorySelection);
		}
		catch (SQLException ex)
		{
			Log.e(LOG_TAG, ":: doSearchInEditionsOfCategorySelectionOnDisk ::", ex);
			// An empty list still reaches onPostExecute, so a finished event is posted either way.
			return new ArrayList<>();
		}
	}

	private List<SearchResult> queryInEditionsOfCategorySelectionOnDisk(CategorySelection categorySelection) throws SQLException
	{
		String searchPhrase = prepareSearchPhrase();
		List<Cover> coversOfCategorySelection = DatabaseHelper.getCoversOfCategorySelection(categorySelection);
		// One builder is reused; each call to where() starts a fresh condition on it, so every
		// query filters by the current page only.
		QueryBuilder<Widget, Integer> widgetQueryBuilder = DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();
		for (Cover cover : coversOfCategorySelection)
		{
			// One query per page of each cover's edition; widgets accumulate in cover order, then
			// page order, before being parsed once at the end.
			List<Page> pages = DatabaseHelper.getPagesOfEdition(cover.mEditionId);
			for (Page page : pages)
			{
				Where<Widget, Integer> widgetWhere = widgetQueryBuilder.where();
				widgetWhere.and(widgetWhere.eq("page_id", page.mId), widgetWhere.eq("type", "text"), widgetWhere.eq("type", "text"),
						widgetWhere.like("content", searchPhrase));
				mTextWidgets.addAll(widgetQueryBuilder.query());
			}
		}
		return parseTextWidgetsToSearchResults();
	}
}
