package com.zaltafen.pmx_client.database;

import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.FilterParams;
import com.zaltafen.pmx_client.models.TreeNode;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.profile.Topic;
import com.zaltafen.pmx_client.models.profile.TopicSettings;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.ConvertListToTreeNodeTask;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper to run blocking database operations in an background thread
 */

public class AsyncDatabaseHelper {
    /**
     * Log tag for messages from this helper.
     */
    private final static String LOG_TAG = "AsyncDatabaseHelper";


    /**
     * Checks whether a page is bookmarked
     * @param page The page
     * @param listener The task listener which receives the result
     */
    public static void isPageBookmarked(final Page page, AutomaticInvokerTaskListener<Boolean> listener)
    {
        // Every method in this class follows the same pattern: the DatabaseHelper call runs in
        // doInBackground off the calling thread, and its return value is handed to the listener by
        // AutomaticInvokerTask. The empty Void array only fills the parameter slot, because each
        // task reads its inputs from the captured final variables.
        Utils.executeBackgroundTask(
                new AutomaticInvokerTask<Boolean>(listener)
                {
                    @Override
                    protected Boolean doInBackground() throws Exception
                    {
                        return DatabaseHelper.isPageBookmarked(page);
                    }
                },
                new Void[0]);
    }

    /**
     * Loads all image widgets of an edition whose image files are available on the device
     * @param editionId The edition id
     * @param listener Then task listener, the listener receives a list of all widgets as result
     */
    public static void getImageWidgetsOnDiskOfEdition(final long editionId, AutomaticInvokerTaskListener<List<Widget>> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Widget>>(listener) {
            @Override
            protected List<Widget> doInBackground() throws Exception {
                return DatabaseHelper.getImageWidgetsOnDiskOfEdition(editionId);
            }
        }, new Void[0]);
    }

    /**
     * Loads all image widgets of an edition
     * @param editionId The edition id
     * @param listener Then task listener, the listener receives a list of all widgets as result
     */
    public static void getImageWidgetsOfEdition(final long editionId, AutomaticInvokerTaskListener<List<Widget>> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Widget>>(listener) {
            @Override
            protected List<Widget> doInBackground() throws Exception {
                return DatabaseHelper.getImageWidgetsOfEdition(editionId);
            }
        }, new Void[0]);
    }

    /**
     * Loads all pages of an edition
     * @param editionId The edition id
     * @param listener Then task listener, the listener receives a list of all pages as result
     */
    public static void getPagesOfEdition(final long editionId, AutomaticInvokerTaskListener<List<Page>> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Page>>(listener) {
            @Override
            protected List<Page> doInBackground() throws Exception {
                return DatabaseHelper.getPagesOfEdition(editionId);
            }
        }, new Void[0]);
    }


    /**
     * Loads all Bookmarks of an edition
     * @param editionId The edition id
     * @param listener Then task listener, the listener receives a list of all bookmarks as result
     */
    public static void getBookmarksOfEdition(final long editionId, AutomaticInvokerTaskListener<List<Bookmark>> listener)
    {


        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Bookmark>>(listener) {
            @Override
            protected List<Bookmark> doInBackground() throws Exception {
                return DatabaseHelper.getBookmarksOfEdition(editionId);
            }
        }, new Void[0]);

    }

    /**
     * Returns the last selected page index of an edition
     * @param editionId The id of the edition
     * @param defaultIndex The index used if no page index was stored
     * @param listener The task listener which receives the result
     */
    public static void getLastSelectedPageIndex(final long editionId, final int defaultIndex, AutomaticInvokerTaskListener<Integer> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Integer>(listener) {
            @Override
            protected Integer doInBackground() throws Exception {
                // defaultIndex is passed through to DatabaseHelper, which returns it when no index
                // has been stored for the edition.
                return DatabaseHelper.getLastSelectedPageIndex(editionId, defaultIndex);
            }
        }, new Void[0]);
    }

    /**
     * Sets the last selected page index of an edition
     * @param editionId The id of the edition
     * @param pageIndex The page index which was selected
     */
    public static void setLastSelectedPageIndex(final long editionId, final int pageIndex)
    {
        // No listener is given, so this is fire and forget: the caller learns neither when the
        // index has been stored nor whether storing failed.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(null) {
            @Override
            protected Void doInBackground() throws Exception {
                DatabaseHelper.setLastSelectedPageIndex(editionId, pageIndex);
                // Void tasks return null so the listener still gets a finished call with no value.
                return null;
            }
        }, new Void[0]);
    }

    /**
     * Returns all Special Interests
     * @param listener The task listener which receives the result
     */
    public static void getSpecialInterests(AutomaticInvokerTaskListener<List<SpecialInterest>> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<SpecialInterest>>(listener) {
            @Override
            protected List<SpecialInterest> doInBackground() throws Exception {
                return DatabaseHelper.getSpecialInterests();
            }
        }, new Void[0]);
    }

    /**
     * Create a new bookmark for this page
     * @param page The new bookmark page
     * @param listener The task listener which receives the result
     */
    public static void createBookmark(final Page page, AutomaticInvokerTaskListener<Bookmark> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Bookmark>(listener) {
            @Override
            protected Bookmark doInBackground() throws Exception {
                // The bookmark returned from the database goes to the listener, not the Page
                // passed in.
                return DatabaseHelper.createBookmark(page);
            }
        }, new Void[0]);
    }

    /**
     * Delete the bookmark for this page
     * @param page The page
     * @param listener The task listener which receives the result
     */
    public static void deleteBookmark(final Page page, AutomaticInvokerTaskListener<Void> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                // Removes the bookmark belonging to this page; the overload below takes the
                // Bookmark itself.
                DatabaseHelper.deleteBookmark(page);
                return null;
            }
        }, new Void[0]);
    }

    /**
     * Delete a bookmark
     * @param bookmark The bookmark
     * @param listener The task listener which receives the result
     */
    public static void deleteBookmark(final Bookmark bookmark, AutomaticInvokerTaskListener<Void> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                DatabaseHelper.deleteBookmark(bookmark);
                return null;
            }
        }, new Void[0]);
    }

    /**
     * Loads an edition
     * @param editionId The edition id
     * @param listener The task listener which receives the result
     */
    public static void getEdition(final long editionId, AutomaticInvokerTaskListener<Edition> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Edition>(listener) {
            @Override
            protected Edition doInBackground() throws Exception {
                return DatabaseHelper.getEdition(editionId);
            }
        }, new Void[0]);
    }

    /**
     * Delete all bookmarks
     * @param listener The task listener which receives the result
     */
    public static void deleteAllBookmarks(AutomaticInvokerTaskListener<Void> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                DatabaseHelper.deleteAllBookmarks();
                return null;
            }
        }, new Void[0]);
    }

    /**
     * Loads a cover
     * @param editionId The edition id
     * @param listener The task listener which receives the result
     */
    public static void getCover(final long editionId, AutomaticInvokerTaskListener<Cover> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Cover>(listener) {
            @Override
            protected Cover doInBackground() throws Exception {
                return DatabaseHelper.getCover(editionId);
            }
        }, new Void[0]);
    }

    /**
     * Loads a category
     * @param categoryId The category id
     * @param listener The task listener which receives the result
     */
    public static void getCategory(final long categoryId, AutomaticInvokerTaskListener<Category> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Category>(listener) {
            @Override
            protected Category doInBackground() throws Exception {
                return DatabaseHelper.getCategory(categoryId);
            }
        }, new Void[0]);
    }

    /**
     * Loads all promotion elements
     * @param listener The task listener which receives the result
     */
    public static void getPromotionElements(AutomaticInvokerTaskListener<List<PromotionElement>> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<PromotionElement>>(listener) {
            @Override
            protected List<PromotionElement> doInBackground() throws Exception {
                return DatabaseHelper.getPromotionElements();
            }
        }, new Void[0]);
    }

    /**
     * Update the last opened date of a cover
     * @param cover The cover
     */
    public static void updateCoverLastOpened(final Cover cover)
    {
        // Same as the two-argument form without a listener, so completion and failure are not
        // reported.
        updateCoverLastOpened(cover, null);
    }

    /**
     * Update the last opened date of a cover
     * @param cover The cover
     * @param listener The task listener
     */
    public static void updateCoverLastOpened(final Cover cover, AutomaticInvokerTaskListener<Void> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                // Only the edition id of the cover is passed to the database, so the cover must
                // not be null and other fields on it are not saved here.
                DatabaseHelper.updateCoverLastOpened(cover.mEditionId);
                return null;
            }
        }, new Void[0]);
    }

    /**
     * Loads all categories
     * @param listener The task listener which receives the result
     */
    public static void getCategories(AutomaticInvokerTaskListener<List<Category>> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Category>>(listener) {
            @Override
            protected List<Category> doInBackground() throws Exception {
                return DatabaseHelper.getCategories();
            }
        }, new Void[0]);
    }

    /**
     * Create or update a cover
     * @param cover The cover
     * @param listener The task listener which receives the result
     */
    public static void createOrUpdateCover(final Cover cover,AutomaticInvokerTaskListener<Void> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                DatabaseHelper.createOrUpdateCover(cover);
                return null;
            }
        }, new Void[0]);
    }


    /**
     * Loads all categories as TreeNodes
     * @param listener The task listener which receives the result
     */
    public static void getCategoriesAsTreeNodes(final BaseTask.TaskListener<List<TreeNode<Category>>> listener)
    {
        // Two background steps run one after the other: the categories are loaded first, and only
        // when that task finishes are they turned into tree nodes by a second task, whose result
        // goes to the caller's listener.
        getCategories(new AutomaticInvokerTaskListener<List<Category>>() {
            @Override
            public void onTaskFinished(List<Category> categories) {
                // ConvertListToTreeNodeTask takes its input through the constructor, so the empty
                // List array passes no arguments and only fills the parameter slot of
                // executeBackgroundTask.
                Utils.executeBackgroundTask(new ConvertListToTreeNodeTask<Category>(categories, listener), new List[0]);
            }
        });
    }


    /**
     * Returns the covers which match the given category selection
     * @param categorySelection The category selection
     * @param listener The task listener, which receives a list of covers as result
     */
    public static void getCoversOfCategorySelection(final CategorySelection categorySelection,
                                                   AutomaticInvokerTaskListener<List<Cover>> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Cover>>(listener) {
            @Override
            protected List<Cover> doInBackground() throws Exception {
                return DatabaseHelper.getCoversOfCategorySelection(categorySelection);
            }
        }, new Void[0]);
    }

    /**
     * Returns the covers matching the filter mode
     * @param filterMode This determines whether only downloaded covers or the covers of the category selection are returned
     * @param categorySelection The category selection
     * @param listener The TaskListener, which receives a List of covers as result
     */
    public static void getCovers(final  FilterMode filterMode, final CategorySelection categorySelection,
                                                final AutomaticInvokerTaskListener<List<Cover>> listener)
    {
        // DOWNLOADED returns every downloaded cover regardless of the selection; the three other
        // modes all query by the category selection, so categorySelection must be set for them. A
        // mode not listed here falls through the switch and the listener is never called.
        switch (filterMode)
        {
            case DOWNLOADED:
                getDownloadedCovers(listener);
                break;

            case ALL_EDITIONS:
            case TOPICS:
            case CATEGORY_SELECTION:
                getCoversOfCategorySelection(categorySelection, listener);
                break;
        }
    }

    /**
     * Returns all downloaded covers
     * @param listener The task listener, which receives a list of covers as result
     */
    private static void getDownloadedCovers(AutomaticInvokerTaskListener<List<Cover>> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Cover>>(listener) {
            @Override
            protected List<Cover> doInBackground() throws Exception {
                return DatabaseHelper.getDownloadedCovers();
            }
        }, new Void[0]);
    }

    /**
     * Returns all downloaded covers of a filter mode
     * @param filterMode This mode determines what covers are return
     * @param categorySelection If the filter mode is not DOWNLOADED, only downloaded covers of this selection are returned
     * @param listener The task listener, which receives a list of covers as result
     */
    public static void getDownloadedCovers(final FilterMode filterMode, final CategorySelection categorySelection, AutomaticInvokerTaskListener<List<Cover>> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Cover>>(listener) {
            @Override
            protected List<Cover> doInBackground() throws Exception {
                // The selection is used only when the mode is not DOWNLOADED; in DOWNLOADED mode
                // categorySelection may be null.
                return filterMode == FilterMode.DOWNLOADED ? DatabaseHelper.getDownloadedCovers() : DatabaseHelper.getDownloadedCoversOfCategorySelection(categorySelection);
            }
        }, new Void[0]);
    }


    /**
     * Reads and returns the current category selection
     * @param listener The task listener, which receives the current category selection
     */
    public static void getCurrentCategorySelection(AutomaticInvokerTaskListener<CategorySelection> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<CategorySelection>(listener) {
            @Override
            protected CategorySelection doInBackground() throws Exception {
                return DatabaseHelper.getCurrentCategorySelection();
            }
        }, new Void[0]);
    }

    /**
     * Reads and returns an category selection
     * @param categorySelectionId The category selection id
     * @param listener The task listener, which receives the category selection
     */
    public static void getCategorySelection(final long categorySelectionId, AutomaticInvokerTaskListener<CategorySelection> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<CategorySelection>(listener) {
            @Override
            protected CategorySelection doInBackground() throws Exception {
                return DatabaseHelper.getCategorySelection(categorySelectionId);
            }
        }, new Void[0]);
    }

    /**
     * Loads the category selection which matches the specified categories
     * @param categories the categories the category selection will have
     * @param listener The task listener, which receives the category selection
     */
    public static void getCategorySelection(final List<Category> categories, AutomaticInvokerTaskListener<CategorySelection> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<CategorySelection>(listener) {
            @Override
            protected CategorySelection doInBackground() throws Exception {
                return DatabaseHelper.getCategorySelection(categories);
            }
        }, new Void[0]);
    }

    /**
     * Returns a result indicating whether an filtering is set
     * @param listener The task listener, which receives the boolean result
     */
    public static void isFilterSet(AutomaticInvokerTaskListener<Boolean> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Boolean>(listener) {
            @Override
            protected Boolean doInBackground() throws Exception {
                return DatabaseHelper.isFilterSet();
            }
        }, new Void[0]);
    }

    /**
     * Write the changed CategorySelection to the database
     * @param categorySelection The changed CategorySelection
     */
    public static void updateCategorySelection(final CategorySelection categorySelection)
    {
        // Built with the no-argument constructor, so no listener is told when the write finishes;
        // a read started right after may still see the old selection.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                DatabaseHelper.updateCategorySelection(categorySelection);
                return null;
            }
        }, new Void[0]);
    }


    /**
     * Update the filter parameter of the current category selection
     * @param filterParams the filter parameters
     * @param listener The task listener
     */
    public static void updateFilterParamsOfCurrentCategorySelection(final FilterParams filterParams, AutomaticInvokerTaskListener<Void> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                // The read, change and write run in one background task, so the stored filter
                // params change only after the current selection is loaded; if the load returns
                // null the setFilterParams call throws inside the task and nothing is written.
                CategorySelection categorySelection = DatabaseHelper.getCurrentCategorySelection();
                categorySelection.setFilterParams(filterParams);
                DatabaseHelper.updateCategorySelection(categorySelection);
                return null;
            }
        }, new Void[0]);
    }


    /**
     * Resets the filter params
     * @param listener The task listener
     */
    public static void resetFilterParams(AutomaticInvokerTaskListener<Void> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                DatabaseHelper.resetFilterParams();
                return null;
            }
        }, new Void[0]);
    }

    /**
     * Marks a Cover as not new
     * @param cover The Cover, which should be set to not new
     */
    public static void updateCoverNotNew(final Cover cover)
    {
        // No listener is passed, so the caller cannot wait for the flag to be stored before
        // reloading covers.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                DatabaseHelper.updateCoverNotNew(cover);
                return null;
            }
        }, new Void[0]);
    }

    /**
     * Returns a result indicating whether topics are in the database
     * @param listener The task listener, which receives the boolean result
     */
    public static void areTopicsInDatabase(AutomaticInvokerTaskListener<Boolean> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Boolean>(listener) {
            @Override
            protected Boolean doInBackground() throws Exception {
                return DatabaseHelper.areTopicsInDatabase();
            }
        }, new Void[0]);
    }

    /**
     * Load the topics from the database
     * @param listener The task listener, which receives the topics
     */
    public static void getTopics(AutomaticInvokerTaskListener<List<Topic>> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Topic>>(listener) {
            @Override
            protected List<Topic> doInBackground() throws Exception {
                return DatabaseHelper.getTopics();
            }
        }, new Void[0]);
    }

    /**
     * Returns a result indicating whether covers or topics are in the database
     * @param listener The task listener, which receives the boolean result
     */
    public static void areCoversOrTopicsInDatabase(AutomaticInvokerTaskListener<Boolean> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Boolean>(listener) {
            @Override
            protected Boolean doInBackground() throws Exception {
                // The short-circuit skips the topics query when covers are already present, so at
                // most two queries run and often only one.
                return DatabaseHelper.areCoversInDatabase() || DatabaseHelper.areTopicsInDatabase();
            }
        }, new Void[0]);
    }

    /**
     * Returns the first JPG page url of an edition
     * @param editionId id of the edition
     * @param listener The task listener which receives the result
     */
    public static void getFirstJPGPageUrlOfEdition(final long editionId, AutomaticInvokerTaskListener<String> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<String>(listener) {
            @Override
            protected String doInBackground() throws Exception {
                return DatabaseHelper.getFirstJPGPageUrlOfEdition(editionId);
            }
        }, new Void[0]);
    }

    /**
     * Returns the topic settings
     * @param listener The task listener which receives the result
     */
    public static void getTopicSettings(AutomaticInvokerTaskListener<TopicSettings> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<TopicSettings>(listener) {
            @Override
            protected TopicSettings doInBackground() throws Exception {
                return DatabaseHelper.getTopicSettings();
            }
        }, new Void[0]);
    }


    /**
     * Takes over the filter params of the current category selection into a new category selection
     * @param newCategorySelection The category selection which receives the filter params
     * @param listener The task listener, which receives the category selection with the filter params overtaken
     */
    public static void overtakeFilterParamsFromCurrentCategorySelection(final CategorySelection newCategorySelection, AutomaticInvokerTaskListener<CategorySelection> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<CategorySelection>(listener) {
            @Override
            protected CategorySelection doInBackground() throws Exception {
                // The returned selection is the one to use afterwards, since it carries the filter
                // params taken from the current selection.
                return DatabaseHelper.overtakeFilterParamsFromCurrentCategorySelection(newCategorySelection);
            }
        }, new Void[0]);
    }


    /**
     * Sets the current page of an edition
     * @param edition Set the current page of this edition
     * @param pageIndex Then new current page index
     * @param listener The task listener
     */
    public static void updateEditionWithCurrentPageIndex(final Edition edition, final int pageIndex, AutomaticInvokerTaskListener<Void> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                // The passed Edition object itself is changed here on the background thread before
                // it is saved, so a caller that still holds it sees the new page index even if the
                // database update fails.
                edition.setCurrentPage(pageIndex);
                DatabaseHelper.updateEdition(edition);
                return null;
            }
        }, new Void[0]);
    }

    /**
     * Returns all widgets of a page for the reader
     * @param pageId The page id
     * @param listener The task listener which receives the result
     */
    public static void getAllWidgetsOfPageForReader(final long pageId, AutomaticInvokerTaskListener<List<Widget>> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Widget>>(listener) {
            @Override
            protected List<Widget> doInBackground() throws Exception {
                return DatabaseHelper.getAllWidgetsOfPageForReader(pageId);
            }
        }, new Void[0]);
    }


    /**
     * Returns all widgets of a double page for the reader
     * @param leftPageId The page id of the left page
     * @param rightPageId The page id of the right page
     * @param listener The task listener which receives the result
     */
    public static void getAllWidgetsOfDoublePageForReader(final long leftPageId, final long rightPageId, AutomaticInvokerTaskListener<List<List<Widget>>> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<List<Widget>>>(listener) {
            @Override
            protected List<List<Widget>> doInBackground() throws Exception {
                // The result always holds exactly two lists, left page first and right page
                // second, and callers index it by position, so keep the order of the two adds
                // below.
                List<List<Widget>> widgetsOfPages = new ArrayList<>();  // containing the widgets in a list for each page (widgetsOfPages[0] contains the left page)

                // add widgets of left page
                widgetsOfPages.add(DatabaseHelper.getAllWidgetsOfPageForReader(leftPageId));

                // add widgets of right page
                widgetsOfPages.add(DatabaseHelper.getAllWidgetsOfPageForReader(rightPageId));

                return widgetsOfPages;
            }
        }, new Void[0]);
    }

    /**
     * Returns a page of an edition
     * @param pageId The page id
     * @param listener The task listener which receives the result
     */
    public static void getPage(final long pageId, AutomaticInvokerTaskListener<Page> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Page>(listener) {
            @Override
            protected Page doInBackground() throws Exception {
                return DatabaseHelper.getPage(pageId);
            }
        }, new Void[0]);
    }

    /**
     * Returns a widget of an edition
     * @param widgetId The widget id
     * @param listener The task listener which receives the result
     */
    public static void getWidget(final long widgetId, AutomaticInvokerTaskListener<Widget> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Widget>(listener) {
            @Override
            protected Widget doInBackground() throws Exception {
                return DatabaseHelper.getWidget(widgetId);
            }
        }, new Void[0]);
    }

    /**
     * Returns the number of topics which are in the database
     * @param listener The task listener which receives the result
     */
    public static void getTopicsCount(AutomaticInvokerTaskListener<Long> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Long>(listener) {
            @Override
            protected Long doInBackground() throws Exception
            {
                return DatabaseHelper.getTopicsCount();
            }
        }, new Void[0]);
    }
}
