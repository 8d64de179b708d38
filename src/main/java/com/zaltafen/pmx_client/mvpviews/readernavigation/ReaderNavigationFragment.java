/*
 * Runs the reader's navigation panel as a passive view that a ReaderNavigationPresenter drives: it
 * inflates a toolbar layout with a title, a search field, a sharing area, a progress circle, an
 * empty-text label and a list, and the presenter picks one ToolbarAdapterType and pushes items
 * into the matching adapter. The edition id comes from the hosting activity's intent extras in
 * onCreate and is handed to the presenter when it is built. Item clicks become event-bus events
 * typed by the presenter's selected adapter type, and long clicks toggle bookmark delete mode. The
 * presenter is registered with the event bus on resume and unregistered on stop.
 */
package com.zaltafen.pmx_client.mvpviews.readernavigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.ToolbarBookmarkAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarImageAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarPageAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarSearchAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarSpecialInterestsAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBaseFragment;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationBookmarkItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationImageItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationSearchItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationSpecialInterestItemClickEvent;
import com.zaltafen.pmx_client.views.IconView;

import java.util.ArrayList;
import java.util.List;

public class ReaderNavigationFragment extends MvpPmxBaseFragment<ReaderNavigationView, ReaderNavigationPresenter>
        implements ReaderNavigationView, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Root of the inflated layout; every view lookup goes through it, so the init helpers and the
     * toolbar-icon methods only work after onCreateView has run.
     */
    private View mLayout;
    private View mProgressView;
    private TextView mEmptyText;
    private ListView mListView;
    /**
     * Toolbar button that is currently marked selected; it is null until the first
     * setSelectedToolbarIcon call, and after that it is cleared before a new button is chosen.
     */
    private View mSelectedToolbarIcon;

    private TextView mTitle;
    private EditText mSearchInput;
    private View mSearchInputContainer;
    private View mSharingContainer;
    private IconView mGoToTopButton;

    /**
     * Replaced on each setListAdapter call. Many view methods test its concrete class with
     * instanceof, so what they do depends on which adapter is active. It is null until the
     * presenter first sets an adapter.
     */
    private BaseToolbarAdapter mListAdapter;
    /**
     * Inflated once and reused, so the same view instance is added to and removed from the list.
     */
    private View mPreviewFooterView;

    /**
     * Stays 0 when the intent carries no extras.
     */
    private long mEditionId;

    @Override
    public ReaderNavigationPresenter createPresenter() {
        // Passes whatever mEditionId holds when this runs; it is still 0 until onCreate has read
        // the intent extras.
        return new ReaderNavigationPresenter(mEditionId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extractDataFromIntentExtras();
    }

    /**
     * Reads the hosting activity's launch intent. If the extras exist but lack the key,
     * Bundle.getLong returns 0.
     */
    private void extractDataFromIntentExtras() {
        Activity activity = getActivity();
        Intent intent = activity.getIntent();
        Bundle extras = intent.getExtras();

        if (extras!= null) {
            mEditionId = extras.getLong("intent_key_edition_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        mLayout =  inflater.inflate(R.layout.reader_navigation_fragment, null);
        initViews();
        return mLayout;
    }

    /**
     * Each step only looks up and wires views. The go-to-top click reads mListView when it is
     * tapped, so it does not matter that the list is found later in this sequence.
     */
    private void initViews() {
        initGoToTopButton();
        initTitle();
        initSearchInput();
        initSearchInputIcon();
        initSharingContainer();
        initProgressView();
        initEmptyText();
        initListView();
        initPreviewFooterView();
    }

    private void initGoToTopButton() {
        mGoToTopButton = (IconView) mLayout.findViewById(R.id.reader_navigation_fragment_go_to_top_button);
        mGoToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListView.smoothScrollToPosition(0);
            }
        });
    }

    private void initTitle() {
        mTitle = (TextView) mLayout.findViewById(R.id.reader_navigation_fragment_title);
    }

    private void initSearchInput() {
        mSearchInputContainer =mLayout.findViewById(R.id.reader_navigation_fragment_search_input_container);
        mSearchInput = (EditText) mLayout.findViewById(R.id.reader_navigation_fragment_search_input);
        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search. Returning false for any other
                // action leaves it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearchWithCurrentPhrase();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The raw text, which may be empty, goes to the presenter unchanged; the keyboard is dismissed
     * only after the phrase has been handed off.
     */
    private void doSearchWithCurrentPhrase() {
        presenter.handleSearchPhrase(mSearchInput.getText().toString());
        UiUtils.dismissKeyboard(mContext, mSearchInput);
    }

    private void initSearchInputIcon() {
        View icon = mLayout.findViewById(R.id.reader_navigation_fragment_search_input_search_icon);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearchWithCurrentPhrase();
            }
        });
    }

    private void initSharingContainer() {
        mSharingContainer = mLayout.findViewById(R.id.reader_navigation_fragment_sharing_container);
    }

    private void initProgressView() {
        mProgressView = mLayout.findViewById(R.id.reader_navigation_fragment_progress_circle);
    }

    private void initEmptyText() {
        mEmptyText = (TextView) mLayout.findViewById(R.id.reader_navigation_fragment_empty_text);
    }

    private void initListView() {
        mListView = (ListView) mLayout.findViewById(R.id.reader_navigation_fragment_list_view);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Runs on every scroll callback and restarts a 300 ms animation each time. When
                // the first visible row is past the top, for example row 3, translation is 0 and
                // the button shows. At row 0 it moves up by its own height and hides. Before
                // layout getHeight is 0, so it does not move.
                mGoToTopButton.animate()
                        .translationY(firstVisibleItem> 0 ? 0 : -mGoToTopButton.getHeight())
                        .setDuration(300);
            }
        });
    }

    private void initPreviewFooterView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // No parent is given because the footer is attached later through addFooterView.
        mPreviewFooterView = inflater.inflate(R.layout.preview_footer_layout, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // state is intentionally not saved
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with onStop rather than onPause, so a paused fragment that is
        // still visible keeps receiving events.
        presenter.tryRegisterEventBus();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.tryUnregisterEventBus();
    }

    @Override
    public void setListAdapter(ToolbarAdapterType adapterType) {
        // Each switch creates a fresh adapter, so items from the previous type are not carried
        // over.
        mListAdapter = createListAdapter(adapterType);
        mListView.setAdapter(mListAdapter);
    }

    private BaseToolbarAdapter createListAdapter(ToolbarAdapterType adapterType) {
        // The default label comes first, but Java still matches the named cases. Any value not
        // listed falls back to the page adapter, and the default also satisfies the compiler's
        // need for a return on every path.
        switch (adapterType) {
            default:
                return new ToolbarPageAdapter(mContext);
            case PAGE:
                return new ToolbarPageAdapter(mContext);
            case BOOKMARK:
                return new ToolbarBookmarkAdapter();
            case SEARCH:
                return new ToolbarSearchAdapter();
            case IMAGE:
                return new ToolbarImageAdapter();
            case SHARING:
                return new ToolbarSpecialInterestsAdapter(mContext);
        }
    }

    @Override
    public void setTitle(ToolbarAdapterType adapterType) {
        // Has no default branch, so SEARCH and any unlisted type leave the previous title text in
        // place.
        switch (adapterType) {
            case PAGE:
                mTitle.setText(R.string.toolbar_title_pages);
                break;
            case BOOKMARK:
                mTitle.setText(R.string.toolbar_title_bookmarks);
                break;
            case IMAGE:
                mTitle.setText(R.string.toolbar_title_images);
                break;
            case SHARING:
                mTitle.setText(R.string.button_text_social_media);
        }
    }

    @Override
    public void setSelectedToolbarIcon(ToolbarAdapterType adapterType) {
        if (mSelectedToolbarIcon != null) {
            mSelectedToolbarIcon.setSelected(false);
        }
        // The lookup falls back to the page button for unlisted types, so this view is not null
        // for those types.
        mSelectedToolbarIcon = mLayout.findViewById(getSelectedToolbarIconId(adapterType));
        mSelectedToolbarIcon.setSelected(true);
    }

    private int getSelectedToolbarIconId(ToolbarAdapterType adapterType) {
        switch (adapterType) {
            default:
                return R.id.toolbar_button_page;
            case SEARCH:
                return R.id.toolbar_button_search;
            case PAGE:
                return R.id.toolbar_button_page;
            case BOOKMARK:
                return R.id.toolbar_button_bookmark;
            case IMAGE:
                return R.id.toolbar_button_image;
            case SHARING:
                return R.id.toolbar_button_share;
        }
    }

    @Override
    public <Item> void showListItems(List<Item> listItems) {
        // Items are set only when they fit the active adapter, so results of a different type are
        // dropped. An example is search results arriving after the user has switched to bookmarks.
        if (shouldShowListItems(listItems)) {
            mListAdapter.setItems(listItems);
        }

    }

    /**
     * An empty list always passes, which lets setItems clear the adapter. Otherwise only the first
     * element's exact class is compared. For example, with an item class of Bookmark, a list
     * starting with a SearchResult returns false, and so would a subclass of Bookmark.
     */
    private <Item> boolean shouldShowListItems(List<Item> listItems) {
        return listItems.isEmpty() || Utils.equals(listItems.get(0).getClass(), mListAdapter.getItemClass());
    }

    @Override
    public <Item> void addListItems(List<Item> listItems) {
        // Uses the same type check as showListItems, but appends instead of replacing.
        if (shouldShowListItems(listItems)) {
            mListAdapter.addItems(listItems);
        }
    }

    @Override
    public void clearListItems() {
        // The empty list is set directly, without the type check used by showListItems.
        mListAdapter.setItems(new ArrayList());
    }

    @Override
    public void hideEmptyText() {
        mEmptyText.setVisibility(View.GONE);
    }

    @Override
    public void showProgressView() {
        mProgressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressView() {
        mProgressView.setVisibility(View.GONE);
    }

    @Override
    public void showEmptyText(ToolbarAdapterType adapterType) {
        mEmptyText.setVisibility(View.VISIBLE);
        // The message is recomputed from the adapter type on every call.
        mEmptyText.setText(getEmptyText(adapterType));
    }

    private String getEmptyText(ToolbarAdapterType adapterType) {
        switch (adapterType) {
            // PAGE and SHARING have no message, so the label becomes visible but blank.
            default:
                return "";
            case IMAGE:
                return mContext.getString(R.string.no_images_available);
            case BOOKMARK:
                return mContext.getString(R.string.no_bookmarks_set_reader);
            case SEARCH:
                // Uses the text currently in the search field, so the message quotes the phrase
                // exactly as typed. That phrase can differ from the one searched if the field was
                // edited since.
                String phrase = mSearchInput.getText().toString();
                return mContext.getString(R.string.no_search_results, phrase);
        }
    }

    @Override
    public void showSearchInput() {
        mSearchInputContainer.setVisibility(View.VISIBLE);
        // Focus is requested first so the keyboard opens for this field.
        mSearchInput.requestFocus();
        UiUtils.showKeyBoard(mContext, mSearchInput);
    }

    @Override
    public void hideSearchInput() {
        mSearchInputContainer.setVisibility(View.GONE);
    }

    @Override
    public void showSharingContainer() {
        mSharingContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSharingContainer() {
        mSharingContainer.setVisibility(View.GONE);
    }

    @Override
    public void toastMessageLong(int message) {
        toastLong(message);
    }

    @Override
    public boolean isInDeleteMode() {
        // Only the bookmark adapter has a delete mode; with every other adapter this reports
        // false.
        if (mListAdapter instanceof ToolbarBookmarkAdapter) {
            ToolbarBookmarkAdapter bookmarkAdapter = (ToolbarBookmarkAdapter) mListAdapter;
            return bookmarkAdapter.isInDeleteMode();
        }
        return false;
    }

    @Override
    public void setDeleteMode(boolean deleteMode) {
        // Both the active adapter and the "deletion_mode_enabled" branding flag must allow delete
        // mode; otherwise the request is ignored.
        if (mListAdapter instanceof ToolbarBookmarkAdapter
                && Branding.getBoolean("deletion_mode_enabled")) {
            ToolbarBookmarkAdapter bookmarkAdapter = (ToolbarBookmarkAdapter) mListAdapter;
            setDeleteMode(bookmarkAdapter, deleteMode);
        }
    }

    private void setDeleteMode(ToolbarBookmarkAdapter bookmarkAdapter, boolean deleteMode) {
        bookmarkAdapter.setDeleteMode(deleteMode);
        // Redraws the rows so they reflect the new mode.
        bookmarkAdapter.notifyDataSetChanged();
    }

    @Override
    public void addPreviewFooter(String subscribeHeadline) {
        TextView footerText = (TextView) mPreviewFooterView.findViewById(R.id.preview_footer_text);
        // The headline is formatted into the footer string and then bolded where it appears in the
        // text.
        footerText.setText(getString(R.string.preview_footer_text, subscribeHeadline));
        UiUtils.setTextBold(footerText, subscribeHeadline);
        mListView.addFooterView(mPreviewFooterView);
        // Setting the adapter again after addFooterView makes the ListView wrap it with the new
        // footer, which older platform versions require.
        mListView.setAdapter(mListAdapter);
    }

    @Override
    public void removePreviewFooter() {
        mListView.removeFooterView(mPreviewFooterView);
        // Re-setting the adapter rebuilds the list's internal wrapper now that the footer is gone.
        mListView.setAdapter(mListAdapter);
    }

    @Override
    public void showJumpToPaymentIcon() {
        // The payment button is looked up on each call rather than cached, as with the other
        // toolbar buttons below.
        mLayout.findViewById(R.id.toolbar_button_payment).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideJumpToPaymentIcon() {
        mLayout.findViewById(R.id.toolbar_button_payment).setVisibility(View.GONE);
    }

    @Override
    public void handleSelectPageIndex(int selectedPageIndex) {
        // Ignored unless the page adapter is active.
        if (mListAdapter instanceof ToolbarPageAdapter) {
            ToolbarPageAdapter pageAdapter = (ToolbarPageAdapter) mListAdapter;
            pageAdapter.handleSetSelectedPageIndex(selectedPageIndex);
        }
    }

    @Override
    public void scrollToSelectedPage() {
        if (mListAdapter instanceof ToolbarPageAdapter) {
            // The adapter is notified first so the selected-page highlight is redrawn. The list
            // then scrolls over 300 ms, placing that row at the top with zero offset.
            mListAdapter.notifyDataSetChanged();
            ToolbarPageAdapter pageAdapter = (ToolbarPageAdapter) mListAdapter;
            mListView.smoothScrollToPositionFromTop(pageAdapter.getSelectedPagePosition(), 0, 300);
        }
    }

    @Override
    public void refreshVisiblePages(long downloadedPageId) {
        if (mListAdapter instanceof ToolbarPageAdapter) {
            ToolbarPageAdapter pageAdapter = (ToolbarPageAdapter) mListAdapter;
            // Passes the range of rows on screen, meaning the first visible position and the
            // number of child views, so the adapter can limit thumbnail refreshes to those rows.
            pageAdapter.refreshVisiblePageThumbnails(downloadedPageId, mListView.getFirstVisiblePosition(), mListView.getChildCount());
        }
    }

    @Override
    public int getSelectedPageIndex() {
        // Reports 0 whenever a non-page adapter is active.
        return mListAdapter instanceof ToolbarPageAdapter ? ((ToolbarPageAdapter)mListAdapter).getSelectedPageIndex() : 0;
    }

    @Override
    public void hideSearchIcon() {
        mLayout.findViewById(R.id.toolbar_button_search).setVisibility(View.GONE);
    }

    @Override
    public void hideBookmarkIcon() {
        mLayout.findViewById(R.id.toolbar_button_bookmark).setVisibility(View.GONE);
    }

    @Override
    public void hideImageGalleryIcon() {
        mLayout.findViewById(R.id.toolbar_button_image).setVisibility(View.GONE);
    }

    @Override
    public void hideSharingIcon() {
        mLayout.findViewById(R.id.toolbar_button_share).setVisibility(View.GONE);
    }

    @Override
    public void hideShareFacebookButton() {
        // Looked up inside the sharing container rather than the root layout.
        mSharingContainer.findViewById(R.id.sharing_fragment_facebook_button).setVisibility(View.GONE);
    }

    @Override
    public void hideShareEmailButton() {
        mSharingContainer.findViewById(R.id.sharing_fragment_email_button).setVisibility(View.GONE);
    }

    @Override
    public void hideHelpIcon() {
        mLayout.findViewById(R.id.toolbar_button_help).setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Branches on the presenter's selected type, not on the adapter, and casts the clicked
        // item to that type's model class. This assumes the shown adapter matches the presenter.
        // Page clicks post nothing here.
        switch (presenter.getSelectedAdapterType()) {
            case PAGE:
                break;
            case BOOKMARK:
                EventBusProvider.getInstance().post(new ReaderNavigationBookmarkItemClickEvent((Bookmark) parent.getItemAtPosition(position)));
                break;
            case SEARCH:
                EventBusProvider.getInstance().post(new ReaderNavigationSearchItemClickEvent((SearchResult) parent.getItemAtPosition(position)));
                break;
            case IMAGE:
                EventBusProvider.getInstance().post(new ReaderNavigationImageItemClickEvent((Widget) parent.getItemAtPosition(position)));
                break;
            case SHARING:
                EventBusProvider.getInstance().post(new ReaderNavigationSpecialInterestItemClickEvent((SpecialInterest) parent.getItemAtPosition(position)));
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListAdapter instanceof ToolbarBookmarkAdapter
                && Branding.getBoolean("deletion_mode_enabled")) {
            ToolbarBookmarkAdapter bookmarkAdapter = (ToolbarBookmarkAdapter) mListAdapter;
            // Each long press flips the current mode on the bookmark adapter. Returning true
            // consumes the gesture, so no item click follows it.
            setDeleteMode(bookmarkAdapter, !bookmarkAdapter.isInDeleteMode());
            return true;
        }
        // Returning false for other adapters, or when the branding flag is off, lets the normal
        // click handling proceed.
        return false;
    }
}
