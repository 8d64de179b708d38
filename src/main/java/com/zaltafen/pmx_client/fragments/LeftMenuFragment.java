/*
 * Builds the left navigation menu. It has three parts: filter buttons that carry a single check
 * mark, an expandable set of category lists inside a scroll view, and a sections list that
 * replaces the scroll view when the filter mode is ARTICLES. onCreateView wires the views in a
 * fixed order. Database lookups and a sections update then run asynchronously, and their callbacks
 * fill, show or hide parts of the menu. The open or closed state of the category list is kept in
 * PreferencesHelper, so toggling and the caret rotation read that flag instead of a field. Clicks
 * go outward as event bus posts, and UpdateSectionsEvent comes back in while the fragment is
 * registered between onResume and onPause.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.eyeem.recyclerviewtools.OnItemClickListener;
import com.eyeem.recyclerviewtools.adapter.WrapAdapter;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.CategoryParentChildListAdapter;
import com.zaltafen.pmx_client.adapters.SectionsRecyclerAdapter;
import com.zaltafen.pmx_client.adapters.SimpleDividerItemDecoration;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.NodeNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.ParentChildItemClickHandler;
import com.zaltafen.pmx_client.models.Section;
import com.zaltafen.pmx_client.models.TreeNode;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.updaters.SectionsUpdater;
import com.zaltafen.pmx_client.updaters.UpdaterAdapter;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.RxHelper;
import com.zaltafen.pmx_client.utils.ottoevents.CategoryClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CurrentSectionChangedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UpdateSectionsEvent;
import com.zaltafen.pmx_client.views.IconButton;
import com.zaltafen.pmx_client.views.MultipleParentChildListView;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class LeftMenuFragment extends BaseFragment {

    private static final String LOG_TAG                   = "LeftMenuFragment";
    /**
     * Duration handed to rotateLeftIcon whenever the caret on the category button turns between 0
     * degrees (closed) and 90 degrees (open).
     */
    private static final int    CATEGORY_CARET_ANIMATION_DURATION    = 500;
    /**
     * Milliseconds that opening or closing the category list waits through Handler.postDelayed
     * after a click.
     */
    private static final int    TOGGLE_CATEGORY_LIST_DELAY           = 300;

    /**
     * Tags looked up with findViewWithTag to map a FilterMode to its button. TAG_ALL_EDITIONS is
     * also the fallback when a tag matches no view.
     */
    private static final String TAG_ALL_EDITIONS         = "tag_all_editions";
    private static final String TAG_TOPICS               = "tag_topics";
    private static final String TAG_DOWNLOADED           = "tag_downloaded";
    private static final String TAG_CATEGORY_SELECTION   = "tag_category_selection";
    private static final String TAG_BOOKMARKS            = "tag_bookmarks";

    private View mLayout;
    /**
     * Button that shows the check mark now. It is null until setCheckMark first succeeds, and
     * setCheckMark uses it to clear the old mark.
     */
    private IconButton mSelectedButton;
    private ScrollView mScrollView;
    private IconButton mCategorySelectionButton;
    private IconButton mAllEditionsButton;
    private MultipleParentChildListView<Category> mCategoryListView;
    private RecyclerView mSectionsRecyclerView;
    private SectionsRecyclerAdapter mSectionsAdapter;
    /**
     * Holds the sections loads so onStop can cancel any still running. It is created once per
     * fragment instance and reused after each clear.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // mLayout must be assigned before the init calls below, because every one of them looks
        // its views up in it.
        mLayout = inflater.inflate(R.layout.left_menu_fragment, container, false);

        // Order matters. mAllEditionsButton and mCategorySelectionButton must exist before the
        // topics callback and the listeners use them, and the sections recycler view must exist
        // before handleLeftMenuContentVisibility toggles it.
        initCategoryListView();
        initAllEditionsButton();
        initCategorySelectionButton();
        handleTopicsButtonVisibilityAsync();
        initButtonCheckMarkSelection();
        initSectionsRecyclerView();
        handleLeftMenuContentVisibility();
        requestSectionsUpdateAsync();
        applyBrandingSettings();

        return mLayout;
    }

    private void initCategoryListView() {
        mScrollView = (ScrollView) mLayout.findViewById(R.id.left_menu_scrollview);
        mCategoryListView = (MultipleParentChildListView<Category>) mLayout.findViewById(R.id.left_menu_category_menu_list_view);
        mCategoryListView.setOuterLayout((RelativeLayout) mLayout.findViewById(R.id.left_menu_fragment_layout));
        mCategoryListView.setOuterScrollView(mScrollView);
        addListenerToCategoryListView();
    }

    private void addListenerToCategoryListView() {
        // Writes the open state to preferences on each open and close, so a recreated fragment
        // restores the caret in initCategorySelectionButton and toggleCategoryListView picks the
        // right direction.
        mCategoryListView.setOnOpenedClosedListener(new MultipleParentChildListView.OnOpenedClosedListener() {

            @Override
            public void onOpened() {
                PreferencesHelper.setIsCategoryListViewOpen(true);
                mCategorySelectionButton.rotateLeftIcon(90, CATEGORY_CARET_ANIMATION_DURATION);
            }

            @Override
            public void onClosed() {
                PreferencesHelper.setIsCategoryListViewOpen(false);
                mCategorySelectionButton.rotateLeftIcon(0, CATEGORY_CARET_ANIMATION_DURATION);
            }
        });
    }

    private void initAllEditionsButton() {
        mAllEditionsButton = (IconButton) mLayout.findViewById(R.id.left_menu_all_editions);
    }

    private void initCategorySelectionButton() {
        mCategorySelectionButton = (IconButton) mLayout.findViewById(R.id.left_menu_category_selection_button);
        // Restores the caret without animation from the persisted flag: 90 degrees if the list was
        // left open, 0 if it was closed.
        mCategorySelectionButton.setLeftIconRotation(PreferencesHelper.isCategoryListViewOpen() ? 90 : 0);
    }

    private void handleTopicsButtonVisibilityAsync() {
        // The topics button is shown only when the database reports topics. The answer arrives in
        // a callback, and refreshAsync runs the same check again.
        AsyncDatabaseHelper.areTopicsInDatabase(new AutomaticInvokerTaskListener<Boolean>() {
            @Override
            public void onTaskFinished(Boolean result) {
                handleTopicsButtonVisibility(result);
            }
        });
    }

    private void handleTopicsButtonVisibility(Boolean result) {
        if (result) {
            showTopicsButton();
        } else {
            hideTopicsButton();
        }
    }

    private void showTopicsButton() {
        mLayout.findViewById(R.id.left_menu_topics_button).setVisibility(View.VISIBLE);
        // The all-editions top divider is hidden while the topics button is visible and is shown
        // again when that button is gone.
        mAllEditionsButton.hideTopDivider();
    }

    private void hideTopicsButton() {
        mLayout.findViewById(R.id.left_menu_topics_button).setVisibility(View.GONE);
        mAllEditionsButton.showTopDivider();
        // If the current mode is TOPICS, the check mark moves from the now hidden topics button to
        // all editions.
        setCheckMarkFromTopicsToAllEditionsButtonIfNeeded();
    }

    private void setCheckMarkFromTopicsToAllEditionsButtonIfNeeded() {
        if (getCurrentFilterMode() == FilterMode.TOPICS) {
            setCheckMark(mAllEditionsButton);
        }
    }

    private FilterMode getCurrentFilterMode() {
        try {
            // When branding enables stories and puts them first, the mode is always ARTICLES,
            // whatever is stored. If reading the stored mode throws, the mode becomes
            // ALL_EDITIONS. For example, stories_enabled true, stories_first false and a stored
            // TOPICS give TOPICS.
            return shouldShowStoriesFirst() ? FilterMode.ARTICLES : PreferencesHelper.getCurrentFilterMode();
        } catch (Exception ex) {
            return shouldShowStoriesFirst() ? FilterMode.ARTICLES : FilterMode.ALL_EDITIONS;
        }
    }

    private boolean shouldShowStoriesFirst() {
        // Both branding flags must be true. If either is false, the stored filter mode is used.
        return Branding.getBoolean("stories_enabled")
               && Branding.getBoolean("stories_first");
    }

    /**
     * Sets CheckMark to the button according to the current filter mode.
     */
    public void initButtonCheckMarkSelection() {

        // ARTICLES has no button of its own and marks the all-editions button.
        switch (getCurrentFilterMode()) {

            case TOPICS:
                setCheckMark(getButtonByTag(TAG_TOPICS));
                break;
            case ALL_EDITIONS:
            case ARTICLES:
                setCheckMark(getButtonByTag(TAG_ALL_EDITIONS));
                break;
            case CATEGORY_SELECTION:
                setCheckMark(getButtonByTag(TAG_CATEGORY_SELECTION));
                break;
            case DOWNLOADED:
                setCheckMark(getButtonByTag(TAG_DOWNLOADED));
                break;

            case BOOKMARKS:
                setCheckMark(getButtonByTag(TAG_BOOKMARKS));
                break;
        }
    }

    private IconButton getButtonByTag(String tag) {
        // Falls back to the all-editions button when no view carries the tag, so a mode whose
        // button is missing from the layout still gets a mark. The result is null only if the
        // all-editions tag is missing as well.
        IconButton button = (IconButton) mLayout.findViewWithTag(tag);

        if (button == null) {
            button = (IconButton) mLayout.findViewWithTag(TAG_ALL_EDITIONS);
        }

        return button;
    }

    /**
     * Stores the currently selected button and appends the CheckMark to the currently touched button.
     *
     * @param button
     *         the currently touched button
     */
    public void setCheckMark(IconButton button) {

        // Does nothing unless the button is non-null and the fragment is attached, because
        // getString needs a context. The first call only marks the button. Later calls first blank
        // the old button's right icon, so one button at most shows the mark, and marking the same
        // button again leaves it marked.
        if (mSelectedButton == null && button != null && isAdded()) {
            mSelectedButton = button;
            mSelectedButton.setRightIcon(getString(R.string.icon_checkmark));
        } else if (mSelectedButton != null && button != null && isAdded()) {
            mSelectedButton.setRightIcon("");
            mSelectedButton = button;
            mSelectedButton.setRightIcon(getString(R.string.icon_checkmark));
        }
    }

    private void initSectionsRecyclerView() {

        mSectionsRecyclerView = (RecyclerView) mLayout.findViewById(R.id.left_menu_sections_recycler_view);
        mSectionsRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        mSectionsAdapter = new SectionsRecyclerAdapter();

        // No headers or footers are added to the WrapAdapter here, so a click position indexes
        // mSectionsAdapter directly.
        WrapAdapter wrapAdapter = new WrapAdapter(mSectionsAdapter);
        wrapAdapter.setOnItemClickListener(mSectionsRecyclerView, createOnSectionItemClickListener());

        mSectionsRecyclerView.setAdapter(wrapAdapter);
        mSectionsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(mContext, R.color.kiosk_grid_background));
        // The first sections load starts as soon as the list exists. It runs again after every
        // completed sections update.
        loadSectionsAsync();
    }

    private OnItemClickListener createOnSectionItemClickListener() {

        return new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position, long id, RecyclerView.ViewHolder holder) {
                // Stores the clicked section's id as current, then announces the change. The first
                // row may be the added all-articles entry, whose id is section_id_all.
                PreferencesHelper.setCurrentSectionId(mSectionsAdapter.getItem(position).mId);
                EventBusProvider.getInstance().post(new CurrentSectionChangedEvent());
                // Rebinds every row 250 ms later through the recycler view's message queue, after
                // the click has been handled.
                notifySectionsDataChangedDelayed();
            }
        };
    }

    private void notifySectionsDataChangedDelayed() {

        mSectionsRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSectionsAdapter.notifyDataSetChanged();
            }
        }, 250);
    }

    private void loadSectionsAsync() {
        // The subscription goes into mCompositeSubscription so onStop can cancel a load still in
        // flight. An error is only logged, and the adapter keeps whatever items it already had.
        mCompositeSubscription.add(getSectionsObservable()
                                           .compose(RxHelper.<List<Section>>applySchedulers())
                                           .subscribe(new Action1<List<Section>>() {
                                               @Override
                                               public void call(List<Section> sections) {
                                                   mSectionsAdapter.setItems(sections);
                                               }
                                           }, new Action1<Throwable>() {
                                               @Override
                                               public void call(Throwable throwable) {
                                                   Log.e(LOG_TAG, ":: loadSectionsAsync :: ", throwable);
                                               }
                                           }));
    }

    private Observable<List<Section>> getSectionsObservable() {
        // The label is read before the callable is built, so the callable itself needs no fragment
        // context when it runs.
        final String sectionName = getString(R.string.button_text_all_articles);
        return Observable.fromCallable(new Callable<List<Section>>() {
            @Override
            public List<Section> call() throws Exception {
                List<Section> sections = DatabaseHelper.getSections();

                // An all-articles entry is put at the front only when there are at least two
                // sections. Zero or one section is returned as read. For example, three sections
                // become four rows.
                if (sections.size() > 1) {
                    Section allArticleSection = new Section();
                    allArticleSection.mId = "section_id_all";
                    allArticleSection.mName = sectionName;
                    sections.add(0, allArticleSection);
                }

                return sections;
            }
        });
    }

    private void handleLeftMenuContentVisibility() {

        // Only ARTICLES mode shows the sections list. Every other mode shows the scroll view with
        // the buttons and categories.
        if (getCurrentFilterMode() == FilterMode.ARTICLES) {
            showSections();
        } else {
            hideSections();
        }
    }

    private void requestSectionsUpdateAsync() {

        // When the updater reports new sections in the database, the current section is set if it
        // is still unset and the list reloads. onSectionsUpdated starts this same request on each
        // UpdateSectionsEvent.
        SectionsUpdater updater = new SectionsUpdater(new UpdaterAdapter<List<Section>>() {
            @Override
            public void onDatabaseUpdated(List<Section> sections) {
                setCurrentSectionIdIfNeeded(sections);
                loadSectionsAsync();
            }
        });
        updater.requestUpdate();
    }

    private void setCurrentSectionIdIfNeeded(List<Section> sections) {

        // CurrentSectionId in case it has not been set yet.
        if (TextUtils.isEmpty(PreferencesHelper.getCurrentSectionId()) && !sections.isEmpty()) {
            // Uses the first section as the updater delivered it, not the all-articles entry that
            // getSectionsObservable adds. An empty list leaves the id unset and posts nothing.
            PreferencesHelper.setCurrentSectionId(sections.get(0).mId);
            EventBusProvider.getInstance().post(new CurrentSectionChangedEvent());
        }
    }

    private void applyBrandingSettings() {
        // The bookmarks button is shown or hidden by the bookmarks_enabled branding flag.
        int visibility = Branding.getVisibilityForBoolean("bookmarks_enabled");
        mLayout.findViewById(R.id.left_menu_bookmarks_button).setVisibility(visibility);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bus subscription that feeds onSectionsUpdated is attempted on resume and undone in
        // onPause.
        tryRegisterEventBus();
    }

    @Override
    public void onPause() {

        super.onPause();
        tryUnregisterEventBus();
    }

    /**
     * Method called from the IconButton whenever it is clicked on.
     *
     * @param button
     *         the button on which the method is called
     */
    public void handleClickOnIconButton(IconButton button) {

        // Moves the check mark. If the category list is open and has content, it is then closed
        // after TOGGLE_CATEGORY_LIST_DELAY.
        setCheckMark(button);

        if (PreferencesHelper.isCategoryListViewOpen()) {
            closeCategoriesListViewWithDelayIfNeeded();
        }
    }

    private void closeCategoriesListViewWithDelayIfNeeded() {

        // An empty list view is never toggled, so the persisted open flag keeps its value.
        if (!mCategoryListView.isEmpty()) {
            closeCategoriesListViewWithDelay();
        }
    }

    private void closeCategoriesListViewWithDelay() {

        // new Handler() binds to the calling thread's looper, so this has to be called on a thread
        // with a looper, such as the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                closeCategoriesListView();
            }
        }, TOGGLE_CATEGORY_LIST_DELAY);
    }

    /**
     * Closes the CategoryListView
     */
    public void closeCategoriesListView() {

        mCategoryListView.close();
        mCategorySelectionButton.rotateLeftIcon(0, CATEGORY_CARET_ANIMATION_DURATION);
    }

    /**
     * Method called from the CategorySelectionButton whenever it is clicked on.
     *
     * @param button
     *         the button on which the method is called
     */
    public void onClickCategorySelectionButton(IconButton button) {

        // Marks the category button before toggling, so the check mark moves even when the list is
        // empty and stays shut.
        setCheckMark(button);
        toggleCategoryListView(button);
    }

    /**
     * Closes or opens the CategoryListView, in case it not empty.
     *
     * @param button
     */
    public void toggleCategoryListView(IconButton button) {

        // The direction comes from the persisted flag, not from the view. The flag therefore has
        // to match the list, which the OnOpenedClosedListener keeps up to date.
        if (PreferencesHelper.isCategoryListViewOpen()) {
            closeCategoriesListViewWithDelayIfNeeded();
        } else {
            openCategoriesListViewWithDelayIfNeeded(button);
        }
    }

    /**
     * Opens the CategoryListView only when the current CategorySelection is not Empty.
     *
     * @param iconButton
     *         the same categorySelectionButton which triggers this method
     */
    public void openCategoriesListViewWithDelayIfNeeded(IconButton iconButton) {

        if (!mCategoryListView.isEmpty()) {
            openWithDelay(iconButton);
        }
    }

    public void openWithDelay(final IconButton iconButton) {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Rotates the caret on the button that was passed in. From
                // onClickCategorySelectionButton, that is mCategorySelectionButton.
                mCategoryListView.open();
                iconButton.rotateLeftIcon(90, CATEGORY_CARET_ANIMATION_DURATION);
            }
        }, TOGGLE_CATEGORY_LIST_DELAY);
    }

    /**
     * Re-reads the current category selection and the topics flag from the database. Each result
     * is handled in its own callback.
     */
    public void refreshAsync() {
        initCategoryListViewAdaptersOfCurrentCategorySelectionAsync();
        handleTopicsButtonVisibilityAsync();
    }

    private void initCategoryListViewAdaptersOfCurrentCategorySelectionAsync() {
        AsyncDatabaseHelper.getCurrentCategorySelection(new AutomaticInvokerTaskListener<CategorySelection>() {
            @Override
            public void onTaskFinished(CategorySelection result) {
                // Chains a second lookup, because the selection decides which node each root list
                // starts at.
                initCategoryListViewAdaptersAsync(result);
            }
        });
    }

    private void initCategoryListViewAdaptersAsync(final CategorySelection categorySelection) {

        AsyncDatabaseHelper.getCategoriesAsTreeNodes(new BaseTask.TaskListener<List<TreeNode<Category>>>() {
            @Override
            public void onTaskFinished(List<TreeNode<Category>> results) {
                // Visibility is decided only after the adapters are rebuilt, since it depends on
                // whether the list ends up empty. A failed load hides the category controls
                // instead.
                initCategoryListViewAdapters(categorySelection, results);
                handleCategorySelectionVisibility();
            }

            @Override
            public void onTaskFailed(Exception ex) {
                hideCategorySelection();
            }
        });
    }

    private void initCategoryListViewAdapters(final CategorySelection categorySelection, final List<TreeNode<Category>> nodes) {

        // Removes the old adapters first, so a refresh does not add a second copy of every root
        // list.
        mCategoryListView.clear();
        addAdaptersForRootNodes(categorySelection, nodes);
        // If the menu was last left closed, the list closes once layout is done, matching the
        // persisted state.
        closeCategoryListViewAfterLayoutPreparedIfNeeded();
    }

    private void addAdaptersForRootNodes(final CategorySelection categorySelection, final List<TreeNode<Category>> nodes) {

        for (TreeNode<Category> node : nodes) {
            addAdapterForRootNode(categorySelection, node);
        }
    }

    /**
     * Adds one adapter per root node. Any item click rebuilds the selection from every list's
     * selected node and posts it, and the click's own arguments are ignored.
     */
    private void addAdapterForRootNode(final CategorySelection categorySelection, final TreeNode<Category> node) {

        TreeNode<Category> selectedNode = getSelectedNode(categorySelection, node);
        mCategoryListView.addAdapter(new CategoryParentChildListAdapter(mContext, R.id.category_menu_item_container_layout, selectedNode), new ParentChildItemClickHandler.OnItemClickListener<Category>() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final TreeNode<Category> node) {
                invokeOnCategoryClick();
            }
        });
    }

    /**
     * Falls back to the root itself when the selection holds none of its categories or when the
     * lookup throws. For example, a selection [A, B] under a root that contains B but not A gives
     * node B.
     */
    private TreeNode<Category> getSelectedNode(final CategorySelection categorySelection, final TreeNode<Category> node) {

        TreeNode<Category> selectedNode = node;

        try {
            selectedNode = getSelectedNodeFromDatabase(categorySelection, node);
        } catch (Exception e) {
        }

        return selectedNode;
    }

    private TreeNode<Category> getSelectedNodeFromDatabase(final CategorySelection categorySelection, final TreeNode<Category> node) throws Exception {

        // Returns the node for the first category, in selection order, found under this root and
        // skips the others. A root that matches none throws NodeNotFoundException. That exception,
        // like a null selection, is caught in getSelectedNode and yields the root.
        for (Category category : categorySelection.mCategories) {
            try {
                return node.getNodeById(category.mId);
            } catch (NodeNotFoundException e) {
            }
        }

        throw new NodeNotFoundException();
    }

    private void invokeOnCategoryClick() {
        // Collects the data objects of the selected node in each list into a new CategorySelection
        // and posts it as a CategoryClickEvent.
        invokeOnCategoryClick(CategorySelection.create(mCategoryListView.getDataOjectsOfSelectedNodes()));
    }

    private void invokeOnCategoryClick(final CategorySelection selection) {
        EventBusProvider.getInstance().post(new CategoryClickEvent(selection));
    }

    private void closeCategoryListViewAfterLayoutPreparedIfNeeded() {
        if (!PreferencesHelper.isCategoryListViewOpen()) {
            mCategoryListView.closeAfterLayoutPrepared();
        }
    }

    private void handleCategorySelectionVisibility() {
        // Hidden when branding turns on hidden_categories_enabled or when no root lists were
        // added. Hiding also moves a CATEGORY_SELECTION check mark to all editions.
        if (Branding.getBoolean("hidden_categories_enabled") || mCategoryListView.isEmpty()) {
            hideCategorySelection();
        } else {
            showCategorySelection();
        }
    }

    private void hideCategorySelection() {
        mCategorySelectionButton.setVisibility(View.GONE);
        mCategoryListView.setVisibility(View.GONE);
        setCheckMarkFromCategoriesToAllEditionsButtonIfNeeded();
    }

    private void setCheckMarkFromCategoriesToAllEditionsButtonIfNeeded() {
        if (getCurrentFilterMode() == FilterMode.CATEGORY_SELECTION) {
            setCheckMark(mAllEditionsButton);
        }
    }

    private void showCategorySelection() {
        mCategorySelectionButton.setVisibility(View.VISIBLE);
        mCategoryListView.setVisibility(View.VISIBLE);
    }

    public void showSections() {
        mSectionsRecyclerView.setVisibility(View.VISIBLE);
        // The sections list and the scroll view are never both visible: showing one sets the other
        // to GONE.
        mScrollView.setVisibility(View.GONE);
    }

    public void hideSections() {
        mSectionsRecyclerView.setVisibility(View.GONE);
        mScrollView.setVisibility(View.VISIBLE);
    }

    public void refreshCategoryListViewIfNeeded() {
        // Loads the categories only when the list view reports it is empty, so a list that is
        // already filled is not rebuilt.
        if (mCategoryListView.isEmpty()) {
            initCategoryListViewAdaptersOfCurrentCategorySelectionAsync();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the loads still running; clear() keeps the composite usable for the loads
        // started after the kiosk comes back (an unsubscribed one would cancel them at once).
        if (!mCompositeSubscription.isUnsubscribed()) {
            // clear() unsubscribes the running loads but leaves the composite open, so later
            // loadSectionsAsync calls can still add to it.
            mCompositeSubscription.clear();
        }
    }

    @Subscribe
    public void onSectionsUpdated(UpdateSectionsEvent updateSectionsEvent) {
        // Called for UpdateSectionsEvent while the fragment is registered on the bus. It starts a
        // fresh sections update, which reloads the list when it completes.
        requestSectionsUpdateAsync();
    }
}
