/*
 * Shows edition search results for a phrase and opens the edition a user taps. The phrase and a
 * FilterMode name arrive as fragment arguments. onActivityCreated sets up an empty adapter and
 * starts the first search, which loads the current category selection asynchronously and hands it
 * to SearchHelper. Results come back as Otto events rather than a return value; the @Subscribe
 * methods fill the list and close the progress dialog that each search opens. Bus registration
 * follows onResume and onPause, and filter events rerun the search with the stored phrase.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.SearchResultsListAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.database.SearchHelper;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.OpenCoverHelper;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;
import com.zaltafen.pmx_client.utils.ottoevents.FilterAppliedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterResettedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SearchFailedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SearchFinishedEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchResultsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private static final String LOG_TAG = SearchResultsFragment.class.getSimpleName();
	private static final String BUNDLE_KEY_FILTER_MODE_NAME = "bundle_key_filter_mode_name";
	private static final String BUNDLE_KEY_SEARCH_PHRASE = "bundle_key_search_phrase";
	private FilterMode mFilterMode;
	private String mSearchPhrase;
	/**
	 * This is null until the first SearchFinishedEvent. It is the same list handed to the adapter,
	 * so onItemClick can use a list position as an index into it.
	 */
	private List<SearchResult> mSearchResults;

	private StickyListHeadersListView mListView;
	private SearchResultsListAdapter mListAdapter;

	/**
	 * filterModeName must be the exact name of a FilterMode constant, because initArguments passes
	 * it to FilterMode.valueOf, which throws for null or unknown names.
	 */
	public static SearchResultsFragment instantiateWithSearchPhrase(Context context, String filterModeName, String phrase) {
		SearchResultsFragment fragment = (SearchResultsFragment) instantiate(context, SearchResultsFragment.class.getName());

		Bundle arguments = new Bundle();
		arguments.putString(BUNDLE_KEY_FILTER_MODE_NAME, filterModeName);
		arguments.putString(BUNDLE_KEY_SEARCH_PHRASE, phrase);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initArguments();
	}

	/**
	 * Without arguments both fields stay null. A null mode then falls to the all-covers branch in
	 * doSearchInEditions, and the null phrase makes isAllowedToSearch return false, so the first
	 * search does not run.
	 */
	private void initArguments() {
		Bundle arguments = getArguments();

		if (arguments != null) {
			mFilterMode = FilterMode.valueOf(arguments.getString(BUNDLE_KEY_FILTER_MODE_NAME));
			mSearchPhrase = arguments.getString(BUNDLE_KEY_SEARCH_PHRASE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.search_results_fragment, container, false);

		if (layout != null) {
			initViews(layout);
		}

		return layout;
	}

	protected void initViews(View layout) {
		initListView(layout);
	}

	private void initListView(View layout) {
		mListView = (StickyListHeadersListView) layout.findViewById(R.id.search_results_list);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter must exist before any search, since onSearchFinished writes results into it.
		initListAdapter();
		// The first search runs from the argument phrase.
		handleDoSearchInEditionsAsync(mSearchPhrase);
	}

	private void initListAdapter() {
		mListAdapter = new SearchResultsListAdapter(mListView, new ArrayList<SearchResult>());
		mListView.setAdapter(mListAdapter);
	}

	/**
	 * The given phrase is stored first, so the guard checks the phrase that is searched for.
	 */
	public void handleDoSearchInEditionsAsync(String searchPhrase) {
		mSearchPhrase = searchPhrase;
		if (isAllowedToSearch()) {
			doSearchInEditionsAsync();
		}
	}

	/**
	 * For example, a null or "" phrase, or a fragment not attached to an activity, returns false,
	 * so neither the search nor its analytics event happens.
	 */
	private boolean isAllowedToSearch() {
		return isAdded() && !TextUtils.isEmpty(mSearchPhrase);
	}

	/**
	 * The analytics event is logged before the category selection loads. mFilterMode is read
	 * inside the callback, so its value when loading completes decides the branch.
	 */
	private void doSearchInEditionsAsync() {
		AnalyticsHelper.logKioskSearchEvent(mSearchPhrase);
		AsyncDatabaseHelper.getCurrentCategorySelection(new AutomaticInvokerTaskListener<CategorySelection>() {
			@Override
			public void onTaskFinished(CategorySelection categorySelection) {
				doSearchInEditions(mFilterMode, categorySelection);
			}
		});
	}

	/**
	 * Any mode other than CATEGORY_SELECTION, including null, searches across all covers.
	 */
	private void doSearchInEditions(FilterMode filterMode, CategorySelection categorySelection) {
		if (filterMode == FilterMode.CATEGORY_SELECTION) {
			doSearchInEditionsOfCategorySelection(categorySelection);
		} else {
			doSearchInEditionsOfAllCoversCategorySelection(categorySelection);
		}
	}

	/**
	 * The dialog opened here closes only in onSearchFinished or onSearchFailed. The offline toast
	 * is shown after the search has started, so the search still runs without a network.
	 */
	private void doSearchInEditionsOfCategorySelection(CategorySelection categorySelection) {
		showProgressDialog();
		SearchHelper searchHelper = new SearchHelper();
		searchHelper.doSearchInEditionsOfCategorySelection(categorySelection, mSearchPhrase);
		showToastIfNoNetwork();
	}

	/**
	 * Clearing the categories of the loaded selection widens the same search to all covers; the
	 * passed selection object is changed in place.
	 */
	private void doSearchInEditionsOfAllCoversCategorySelection(CategorySelection categorySelection) {
		categorySelection.clearCategories();
		doSearchInEditionsOfCategorySelection(categorySelection);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
		SearchResult searchResult = mSearchResults.get(position);
		tryOpenEdition(searchResult);
		// This is logged after the open attempt, even when the cover was not found, because
		// tryOpenEdition catches that exception.
		AnalyticsHelper.logKioskTapSearchResultEvent(searchResult);
	}

	private void tryOpenEdition(SearchResult result) {
		try {
			openEdition(result);
		} catch (CoverNotFoundException e) {
			// A missing cover is only logged; the user sees no message.
			Log.e(LOG_TAG, ":: tryOpenEdition ::" + e, e);
		}
	}
	private void openEdition(SearchResult searchResult) throws CoverNotFoundException {
		// The cover is looked up by the result's edition id. getCover declares
		// CoverNotFoundException, which propagates to tryOpenEdition.
		Cover cover = DatabaseHelper.getCover(searchResult.mEditionId);

		new OpenCoverHelper(createOpenCoverListener(searchResult)).handleOpenCoverIfNetwork(cover);
	}

	private OpenCoverHelper.Listener createOpenCoverListener(final SearchResult searchResult) {
		// Adapts OpenCoverHelper's callbacks to this fragment. The reader launch carries the
		// search result along with the cover, and the progress callbacks use the fragment's own
		// dialog.
		return new OpenCoverHelper.Listener() {
			@Override
			public void onLaunchReader(Cover c) {
				ActivityLauncher.launchArticleActivityBySearch(mContext, c, searchResult);
			}

			@Override
			public void onShowStorageLimitReachedDialog(DialogInterface.OnClickListener onClickListener, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
				DialogHelper.showDialogWithCheckBox(
						mContext,
						R.string.alert_dialog_should_delete_edition_title,
						R.string.alert_dialog_should_delete_edition_message,
						R.string.ok,
						R.string.go_to_settings,
						R.string.dont_show_dialog_again,
						onClickListener,
						onCheckedChangeListener);
			}

			@Override
			public void onLaunchSettings() {
				ActivityLauncher.launchSettingsDialog(mContext);
			}

			@Override
			public void onOpenFailed(Exception e) {
				toastLong(R.string.error_init_reader);
			}

			@Override
			public void onShowProgressDialog() {
				SearchResultsFragment.this.showProgressDialog();
			}

			@Override
			public void onDismissProgressDialog() {
				SearchResultsFragment.this.dismissProgressDialog();
			}
		};
	}

	@Subscribe
	public void onSearchFinished(SearchFinishedEvent event) {
		// Results are replaced, not appended. invalidateViews redraws the rows already on screen,
		// and the dialog opened by the search call is dismissed last.
		mSearchResults = event.mSearchResults;
		mListAdapter.setSearchResults(mSearchResults);
		mListView.invalidateViews();
		scrollToTop();
		dismissProgressDialog();
	}

	@Subscribe
	public void onSearchFailed(SearchFailedEvent event) {
		toastLong(R.string.toast_search_timeout);
		dismissProgressDialog();
	}

	private void scrollToTop(){
		// setSelection(0) runs only when the adapter has rows, so an empty result leaves the list
		// as it is.
		if(mListAdapter.getCount() > 0){
			mListView.setSelection(0);
		}
	}

	private void showToastIfNoNetwork() {
		if (!NetworkHelper.isNetworkAvailable()) {
			toastLong(R.string.toast_offline_search);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// This is paired with tryUnregisterEventBus in onPause, so the @Subscribe methods are tied
		// to the time between resume and pause.
		tryRegisterEventBus();
	}

	@Override
	public void onPause() {
		super.onPause();
		tryUnregisterEventBus();
	}

	@Subscribe
	public void onFilterApplied(FilterAppliedEvent event) {
		showProgressDialog();
		doSearchInEditionsAsync();
	}

	@Subscribe
	public void onFilterResetted(FilterResettedEvent event) {
		showProgressDialog();
		doSearchInEditionsAsync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// State is deliberately not saved.
	}
}
