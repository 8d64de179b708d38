/*
 * Static data-access layer over the ORMLite DAOs held by the DatabaseAdapter singleton, covering
 * profile, categories, covers, editions with pages and widgets, bookmarks, promotions, topics,
 * shops, category selections, articles and sections. Public getters mostly wrap a private query
 * method and turn an SQLException or other failure into a logged, empty list, while single-row
 * lookups throw a NotFound exception instead of returning null. Covers are looked up by their
 * edition id throughout, so cover, edition, shop and category-cover-relation rows are joined on
 * that one value. Several methods also consult the file system through FileHelper, or preferences
 * and branding flags, so their results depend on downloaded files and current settings as well as
 * on the tables.
 */
package com.zaltafen.pmx_client.database;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;
import com.zaltafen.pmx_client.enums.promotion.PromotionAction;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.exceptions.CategorySelectionNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.DateNotSetException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.ShopNotFoundException;
import com.zaltafen.pmx_client.exceptions.SubscriptionTypeNotFoundException;
import com.zaltafen.pmx_client.exceptions.TopicNotFoundException;
import com.zaltafen.pmx_client.exceptions.TopicSettingsNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.Article;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.CategoryCategorySelectionRelation;
import com.zaltafen.pmx_client.models.Section;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.models.edition.widgetdata.SharedWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.SpecificWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.WidgetDataHolder;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategoryCoverRelation;
import com.zaltafen.pmx_client.models.profile.CategoryId;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.ExternalLink;
import com.zaltafen.pmx_client.models.profile.Place;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.profile.Shop;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.profile.Topic;
import com.zaltafen.pmx_client.models.profile.TopicSettings;
import com.zaltafen.pmx_client.models.profile.TopicsPerPageSetting;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stateless holder of static methods; every call fetches its DAO from
 * DatabaseAdapter.getInstance(), so nothing is cached here between calls.
 */
@SuppressWarnings("ConstantConditions")
public class DatabaseHelper {
    /**
     * Log entries from this class carry DatabaseAdapter's simple name, not DatabaseHelper's.
     */
    private static final String LOG_TAG = DatabaseAdapter.class.getSimpleName();

    /**
     * Inserts the profile, or overwrites the row with the same id if one exists.
     */
    public static void createOrUpdateProfile(Profile profile) {
        DatabaseAdapter.getInstance().getProfileDao().createOrUpdate(profile);
    }

    // region Category
    public static Category getCategory(long categoryId) throws CategoryNotFoundException {
        // The long id is narrowed to int because the categories DAO is keyed by Integer; a missing
        // row becomes a CategoryNotFoundException rather than null.
        Category category = DatabaseAdapter.getInstance().getCategoriesDao().queryForId((int) categoryId);

        if (category == null) {
            throw new CategoryNotFoundException(categoryId);
        }

        return category;
    }

    /**
     * Returns the id chain from the top-most ancestor down to the given category itself, or an
     * empty list when the category is not stored.
     */
    public static List<Long> getCategoryParentIds(long categoryId) {
        List<Long> categoryIds = new ArrayList<>();

        Category category = DatabaseAdapter.getInstance().getCategoriesDao().queryForId((int) categoryId);

        if (category != null) {
            addParentCategoryIds(category, categoryIds);
        }


        return categoryIds;
    }

    /**
     * Recurses to the parent first and adds this id only on the way back, so ancestors come before
     * descendants. The walk stops at the first parent id getCategory cannot find; that ancestor is
     * added in the catch branch. Example: category 7 with parent 3, whose parent 0 is not stored,
     * yields [3, 7]. As shown, every path returns true, so every category on the chain is added.
     */
    private static boolean addParentCategoryIds(Category category, List<Long> list) {
        try {
            // Any exception from the parent lookup, not only CategoryNotFoundException, ends the
            // recursion at this category.
            boolean isParent = addParentCategoryIds(getCategory(category.mParentId), list);

            if (isParent) {
                list.add(category.mId);
            }

            return isParent;
        } catch (Exception e) {
            list.add(category.mId);

            return true;
        }
    }

    /**
     * Categories come back sorted by ascending weight; a failed query is logged and gives an empty
     * list.
     */
    public static List<Category> getCategories() {
        try {
            return queryCategories();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getCategories ::" + e, e);
            return new ArrayList<>();
        }
    }

    private static List<Category> queryCategories() throws SQLException {
        QueryBuilder<Category, Integer> queryBuilder = DatabaseAdapter.getInstance().getCategoriesDao().queryBuilder();
        queryBuilder.orderBy("weight", true);
        return queryBuilder.query();
    }

    public static long getCategoriesCount() {
        return DatabaseAdapter.getInstance().getCategoriesDao().countOf();
    }
    // endregion

    // region SubscriptionType
    public static void updateCategoryIdsOfSubscriptionType(SubscriptionType subscriptionType) {
        // Replaces the stored category ids of this subscription type. Old rows are deleted first,
        // so ids dropped from the type do not linger, and the new rows are then created from
        // getCategoryIds().
        RuntimeExceptionDao<CategoryId, Integer> dao = DatabaseAdapter.getInstance().getCategoryIdsDao();

        dao.delete(getCategoryIdsOfSubscriptionType(subscriptionType.mId));

        for (long categoryId : subscriptionType.getCategoryIds()) {
            dao.create(new CategoryId(categoryId, subscriptionType));
        }
    }

    /**
     * Matches on the foreign-key column, so only rows pointing at this subscription type id are
     * returned.
     */
    private static List<CategoryId> getCategoryIdsOfSubscriptionType(long subscriptionTypeId) {
        return DatabaseAdapter.getInstance().getCategoryIdsDao().queryForEq("subscription_type_id", subscriptionTypeId);
    }

    public static List<Subscription> getUserSubscriptions() {
        return DatabaseAdapter.getInstance().getSubscriptionsDao().queryForAll();
    }

    public static List<SubscriptionType> getSubscriptionTypes() {
        return DatabaseAdapter.getInstance().getSubscriptionTypesDao().queryForAll();
    }
    // endregion

    // region ExternalLink
    public static List<ExternalLink> getExternalLinks() {
        // Returns every row in table order, unsorted.
        return DatabaseAdapter.getInstance().getExternalLinksDao().queryForAll();
    }

    public static boolean hasExternalLinks() {
        return DatabaseAdapter.getInstance().getExternalLinksDao().countOf() > 0;
    }
    // endregion

    // region SpecialInterest
    public static List<SpecialInterest> getSpecialInterests() {
        // Special interests are sorted by ascending position; a failure is logged and gives an
        // empty list.
        try {
            return querySpecialInterests();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getSpecialInterests ::", e);
            return new ArrayList<>();
        }
    }

    private static List<SpecialInterest> querySpecialInterests() throws SQLException {
        QueryBuilder<SpecialInterest, Integer> queryBuilder = DatabaseAdapter.getInstance().getSpecialInterestsDao().queryBuilder();
        queryBuilder.orderBy("position", true);
        return queryBuilder.query();
    }
    // endregion

    // region cover
    public static List<Cover> getCovers() {
        // Covers are returned newest first by published_at; this ordering is what getLastCoverUrl
        // relies on to pick index 0.
        try {
            return queryCovers();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getCovers ::", e);
            return new ArrayList<>();
        }
    }

    public static List<Cover> queryCovers() throws SQLException {
        QueryBuilder<Cover, Integer> queryBuilder = DatabaseAdapter.getInstance().getCoversDao().queryBuilder();
        queryBuilder.orderBy("published_at", false);
        return queryBuilder.query();
    }

    /**
     * Keeps only covers whose image file already exists on disk, in the newest-first order of
     * getCovers.
     */
    public static List<Cover> getCoversWithImageOnDisk() {
        List<Cover> covers = new ArrayList<>();

        for (Cover cover : getCovers()) {
            tryAddCoverWithImage(covers, cover);
        }

        return covers;
    }

    /**
     * A cover whose image path cannot be derived is skipped with a warning instead of aborting the
     * whole list.
     */
    private static void tryAddCoverWithImage(List<Cover> covers, Cover cover) {
        try {
            addCoverWithImage(covers, cover);
        } catch (FileNameExtractionException e) {
            Log.w(LOG_TAG, ":: tryAddCoverWithImage ::" + e.getMessage());
        }
    }

    private static void addCoverWithImage(List<Cover> covers, Cover cover) throws FileNameExtractionException {
        // getImagePath() can throw FileNameExtractionException, which the caller catches per
        // cover.
        if (FileHelper.isExisting(cover.getImagePath())) {
            covers.add(cover);
        }
    }

    public static Cover getCover(long coverId) throws CoverNotFoundException {
        // Covers are keyed by edition id in this class, so coverId here is the edition id; a
        // missing row throws.
        Cover cover = DatabaseAdapter.getInstance().getCoversDao().queryForId((int) coverId);

        if (cover == null) {
            throw new CoverNotFoundException(coverId);
        }

        return cover;
    }

    /**
     * Mutates the passed object as well as the stored row, so callers see mIsPurchased set
     * afterwards.
     */
    public static void setCoverPurchased(Cover cover) {
        cover.mIsPurchased = true;
        DatabaseAdapter.getInstance().getCoversDao().update(cover);
    }

    public static List<Cover> getPurchasedCovers() {
        return DatabaseAdapter.getInstance().getCoversDao().queryForEq("is_purchased", true);
    }

    /**
     * Builds the list from edition ids found on disk, not from the covers table. Copying the ids
     * into a HashSet drops duplicates, and an id without a stored cover is logged and skipped by
     * tryAddCover.
     */
    public static List<Cover> getDownloadedCovers() {
        ArrayList<Cover> covers = new ArrayList<>();

        HashSet<Long> downloadedIds = new HashSet<>();
        downloadedIds.addAll(FileHelper.getDownloadedEditionIds());

        for (long id : downloadedIds) {
            tryAddCover(covers, id);
        }

        return sortCoversAscendingByPublishDate(covers);
    }

    private static void tryAddCover(ArrayList<Cover> coverList, long id) {
        try {
            coverList.add(getCover(id));
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: tryAddCover ::" + e, e);
        }
    }

    /**
     * Despite the method name, the comparator compares cover2 against cover1, so the list ends up
     * newest first. The list is sorted in place and the same instance is returned.
     */
    private static List<Cover> sortCoversAscendingByPublishDate(List<Cover> covers) {
        Collections.sort(covers, new Comparator<Cover>() {
            @Override
            public int compare(Cover cover1, Cover cover2) {
                return cover2.mPublishedAt.compareTo(cover1.mPublishedAt);
            }
        });

        return covers;
    }

    /**
     * Intersects the covers of the selection with the edition ids on disk. Results follow the
     * order of the downloaded ids before the final sort puts them newest first.
     */
    public static List<Cover> getDownloadedCoversOfCategorySelection(CategorySelection selection) {
        ArrayList<Cover> filteredCovers = new ArrayList<>();

        List<Cover> covers = getCoversOfCategorySelection(selection);

        for (long coverId : FileHelper.getDownloadedEditionIds()) {
            for (Cover cover : covers) {
                // A cover's edition id is compared with each downloaded id, since downloads are
                // tracked per edition.
                if (cover.mEditionId == coverId) {
                    filteredCovers.add(cover);
                }
            }
        }

        return sortCoversAscendingByPublishDate(filteredCovers);
    }

    /**
     * Because getCovers is ordered newest first, index 0 is the most recently published cover. An
     * empty table, or a failed query that getCovers turns into an empty list, throws
     * CoverNotFoundException.
     */
    public static String getLastCoverUrl() throws CoverNotFoundException {
        List<Cover> covers = DatabaseHelper.getCovers();

        if (covers.size() <= 0) {
            throw new CoverNotFoundException();
        }

        return covers.get(0).mImageUrl;
    }

    /**
     * getEdition also loads the edition's pages; an unknown edition id throws before any bookmark
     * row is written.
     */
    public static Bookmark createBookmark(Page page) throws EditionNotFoundException {
        Edition edition = getEdition(page.getEditionId());
        Bookmark bookmark = new Bookmark(edition, page);
        DatabaseAdapter.getInstance().getBookmarksDao().create(bookmark);
        return bookmark;
    }

    /**
     * Bookmarks are grouped by ascending edition id; a failure is logged and gives an empty list.
     */
    public static List<Bookmark> getBookmarks() {
        try {
            return queryBookmarks();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getPagesOfEdition ::" + e, e);
            return new ArrayList<>();
        }
    }

    public static List<Bookmark> queryBookmarks() throws SQLException {
        QueryBuilder<Bookmark, Integer> builder = DatabaseAdapter.getInstance().getBookmarksDao().queryBuilder();
        builder.orderBy("edition_id", true);
        return builder.query();
    }

    public static long getBookmarksCount() {
        return DatabaseAdapter.getInstance().getBookmarksDao().countOf();
    }

    public static List<Bookmark> getBookmarksOfEdition(long editionId) {
        return DatabaseAdapter.getInstance().getBookmarksDao().queryForEq("edition_id", editionId);
    }

    /**
     * Any exception during the lookup, including a missing bookmark or edition, counts as "not
     * bookmarked".
     */
    public static boolean isPageBookmarked(Page page) {
        try {
            return queryBookmarkOfPage(page) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A bookmark is identified by the pair of edition id and page id. If several rows match, the
     * first returned is used; none throws BookmarkNotFoundException.
     */
    private static Bookmark queryBookmarkOfPage(Page page) throws BookmarkNotFoundException, EditionNotFoundException {
        Map<String, Object> searchProperties = new HashMap<>();
        searchProperties.put("edition_id", page.getEditionId());
        searchProperties.put("page_id", page.mId);
        List<Bookmark> bookmarkList = DatabaseAdapter.getInstance().getBookmarksDao().queryForFieldValues(searchProperties);

        if (bookmarkList.size() == 0) {
            throw new BookmarkNotFoundException(page);
        }

        return bookmarkList.get(0);
    }

    /**
     * The database row is removed before the bookmark's resource, so if deleteResource throws, the
     * row is already gone.
     */
    public static void deleteBookmark(Bookmark bookmark) throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
        DatabaseAdapter.getInstance().getBookmarksDao().delete(bookmark);
        bookmark.deleteResource();
    }

    /**
     * Resolves the bookmark from the page first, so a page without a bookmark throws before
     * anything is deleted.
     */
    public static void deleteBookmark(Page page) throws BookmarkNotFoundException, EditionNotFoundException, PageNotFoundException {
        deleteBookmark(queryBookmarkOfPage(page));
    }

    /**
     * Union of product ids from covers and subscription types; the set drops ids shared by both.
     */
    public static Set<String> getAllAmazonProductIds() {
        Set<String> amazonProductIds = new HashSet<>();

        amazonProductIds.addAll(getAmazonProductIdsOfCovers());
        amazonProductIds.addAll(getAmazonProductIdsOfSubscriptionTypes());

        return amazonProductIds;
    }

    private static Set<String> getAmazonProductIdsOfCovers() {
        Set<String> amazonProductIds = new HashSet<>();

        for (Cover cover : DatabaseHelper.getCovers()) {
            // TextUtils.isEmpty treats null and "" alike, so covers without a product id are
            // skipped.
            if (!TextUtils.isEmpty(cover.mAmazonProductId)) {
                amazonProductIds.add(cover.mAmazonProductId);
            }
        }

        return amazonProductIds;
    }

    private static Set<String> getAmazonProductIdsOfSubscriptionTypes() {
        Set<String> amazonProductIds = new HashSet<>();

        for (SubscriptionType subscriptionType : DatabaseHelper.getSubscriptionTypes()) {
            if (!TextUtils.isEmpty(subscriptionType.mAmazonProductId)) {
                amazonProductIds.add(subscriptionType.mAmazonProductId);
            }
        }

        return amazonProductIds;
    }
    // endregion

    // region Widget
    public static Widget getWidget(long widgetId) throws WidgetNotFoundException {
        // A missing widget id throws WidgetNotFoundException rather than returning null.
        Widget widget = DatabaseAdapter.getInstance().getWidgetsDao().queryForId((int) widgetId);

        if (widget == null) {
            throw new WidgetNotFoundException(widgetId);
        }

        return widget;
    }

    /**
     * Returns every widget of the page, unfiltered and unsorted; a failure is logged and gives an
     * empty list.
     */
    public static List<Widget> getAllWidgetsOfPage(long pageId) {
        try {
            return queryAllWidgetsOfPage(pageId);
        } catch (Exception e) {
            Log.e(LOG_TAG, " :: getAllWidgetsOfPage :: ", e);
            return new ArrayList<>();
        }
    }

    private static List<Widget> queryAllWidgetsOfPage(long pageId) throws SQLException {
        QueryBuilder<Widget, Integer> builder = DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();
        builder.where().eq("page_id", pageId);
        return builder.query();
    }

    /**
     * Reader variant: filters widgets by the page's PDF and text-mode settings and sorts them by
     * type priority. Any failure, including an unknown page id, gives an empty list.
     */
    public static List<Widget> getAllWidgetsOfPageForReader(long pageId) {
        try {
            return queryAllWidgetsOfPageForReader(pageId);
        } catch (Exception e) {
            Log.e(LOG_TAG, " :: getAllWidgetsOfPageForReader :: ", e);
            return new ArrayList<>();
        }
    }

    private static List<Widget> queryAllWidgetsOfPageForReader(long pageId) throws PageNotFoundException, SQLException {
        return sortWidgetsByPriority(queryAllWidgetsOfPageForReader(getPage(pageId)));
    }

    /**
     * Builds one WHERE clause from two flags. Text mode is read from the page's edition row, and
     * the PDF mode comes from the page itself.
     */
    private static List<Widget> queryAllWidgetsOfPageForReader(Page page) throws SQLException {

        QueryBuilder<Widget, Integer> builder = DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();
        Where<Widget, Integer> where = builder.where();

        boolean isTextModeEnabled = isTextModeEnabled(page.getEditionId());

        if (page.shouldUsePdf()) {
            // PDF pages drop image_clipping widgets; without text mode they also drop text
            // widgets, for example a PDF page with text mode off keeps only widgets that are
            // neither image_clipping nor text.
            if (isTextModeEnabled) {
                where.and(where.eq("page_id", page.mId), where.not().eq("type", "image_clipping"));
            } else {
                where.and(where.eq("page_id", page.mId), where.not().eq("type", "image_clipping"), where.not().eq("type", "text"));
            }
        } else {
            // Non-PDF pages keep every widget when text mode is on and drop only text widgets when
            // it is off.
            if (isTextModeEnabled) {
                where.eq("page_id", page.mId);
            } else {
                where.and(where.eq("page_id", page.mId), where.not().eq("type", "text"));
            }
        }

        return builder.query();
    }

    /**
     * Loads just the is_text_mode_enabled column for the edition; a missing edition counts as text
     * mode disabled.
     */
    private static boolean isTextModeEnabled(long editionId) throws SQLException {
        QueryBuilder<Edition, Integer> editionBuilder = DatabaseAdapter.getInstance().getEditionsDao().queryBuilder();
        editionBuilder.selectColumns("is_text_mode_enabled");
        editionBuilder.where().idEq((int) editionId);
        List<Edition> editionList = editionBuilder.query();
        return !Utils.isCollectionEmpty(editionList) && editionList.get(0).mIsTextModeEnabled;
    }

    /**
     * Sorts in place by ascending getTypePriority(). Collections.sort is stable, so widgets of
     * equal priority keep their query order.
     */
    private static List<Widget> sortWidgetsByPriority(List<Widget> widgets) {
        Collections.sort(widgets, new Comparator<Widget>() {
            @Override
            public int compare(Widget lhs, Widget rhs) {
                return lhs.getTypePriority() - rhs.getTypePriority();
            }
        });

        return widgets;
    }

    /**
     * Selects only the id column, so the builder can serve as the subquery of an IN clause on
     * page_id.
     */
    private static QueryBuilder<Page, Integer> createPagesQueryBuilderForEdition(long editionId) throws SQLException {
        QueryBuilder<Page, Integer> queryBuilder = DatabaseAdapter.getInstance().getPagesDao().queryBuilder();
        queryBuilder.selectColumns("id");

        Where<Page, Integer> where = queryBuilder.where();

        where.eq("edition_id", editionId);

        return queryBuilder;
    }

    /**
     * Unlike the on-disk variant, only SQLException is caught here; other exceptions propagate.
     */
    public static List<Widget> getImageWidgetsOfEdition(long editionId) {
        try {
            return queryImageWidgetsOfEdition(editionId);
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getImageWidgetsOfEdition ::" + e, e);
            return new ArrayList<>();
        }
    }

    /**
     * Same query as getImageWidgetsOfEdition, then filtered to widgets whose file exists. Any
     * exception, including one from resolving a file path, empties the whole result.
     */
    public static List<Widget> getImageWidgetsOnDiskOfEdition(long editionId) {
        try {
            return getImageWidgetsOnDisk(queryImageWidgetsOfEdition(editionId));
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getImageWidgetsOnDiskOfEdition ::" + e, e);
            return new ArrayList<>();
        }
    }

    /**
     * Selects image widgets whose page_id is in the set of page ids of the edition, one query with
     * a subquery instead of a loop over pages.
     */
    private static List<Widget> queryImageWidgetsOfEdition(long editionId) throws SQLException {
        QueryBuilder<Widget, Integer> queryBuilder = DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();
        QueryBuilder<Page, Integer> subQueryBuilder = createPagesQueryBuilderForEdition(editionId);

        Where<Widget, Integer> where = queryBuilder.where();

        where.and(where.in("page_id", subQueryBuilder), where.eq("type", "image"));

        return queryBuilder.query();
    }

    /**
     * Resolving a widget's file path can throw edition or page lookup exceptions, which abort the
     * loop and reach the caller.
     */
    private static List<Widget> getImageWidgetsOnDisk(List<Widget> widgets) throws EditionNotFoundException, PageNotFoundException {
        List<Widget> imageWidgets = new ArrayList<>();

        for (Widget widget : widgets) {
            if (FileHelper.isExisting(widget.getFilePath())) {
                imageWidgets.add(widget);
            }
        }

        return imageWidgets;
    }

    /**
     * Returns a one-element list when the widget's file exists, otherwise an empty list. A missing
     * widget or path error is logged and also gives an empty list.
     */
    public static List<Widget> getImageWidgetOnDisk(long widgetId) {
        List<Widget> imageWidget = new ArrayList<>();

        try {
            Widget widget = getWidget(widgetId);

            if (FileHelper.isExisting(widget.getFilePath())) {
                imageWidget.add(widget);

                return imageWidget;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getImageWidgetsOnDiskOfEdition ::" + e, e);
        }

        return new ArrayList<>();
    }
    // endregion

    // region Page
    public static List<Page> getPagesOfEdition(long editionId) {
        // Pages are returned ordered by ascending position; a failure is logged and gives an empty
        // list.
        try {
            return queryPagesOfEdition(editionId);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getPagesOfEdition ::" + e, e);
            return new ArrayList<>();
        }
    }

    private static List<Page> queryPagesOfEdition(long editionId) throws SQLException {
        QueryBuilder<Page, Integer> queryBuilder = DatabaseAdapter.getInstance().getPagesDao().queryBuilder();

        Where<Page, Integer> where = queryBuilder.where();
        where.eq("edition_id", editionId);
        queryBuilder.orderBy("position", true);

        return queryBuilder.query();
    }

    public static Page getPage(long pageId) throws PageNotFoundException {
        Page page = DatabaseAdapter.getInstance().getPagesDao().queryForId((int) pageId);

        if (page == null) {
            throw new PageNotFoundException(pageId);
        }

        return page;
    }
    // endregion

    // region WidgetControl
    public static List<WidgetControl> getWidgetControlsOfWidget(long widgetId) {
        // Returns controls in table order for the given widget id; an unknown id gives an empty
        // list.
        return DatabaseAdapter.getInstance().getWidgetControlsDao().queryForEq("widget_id", widgetId);
    }
    // endregion

    // region edition
    public static void createOrUpdateEditionWithCurrentPage(Edition edition) {
        // A new edition is inserted as is. An existing one first takes the stored current page, so
        // the full-row update keeps the reading position instead of replacing it with the incoming
        // object's value.
        RuntimeExceptionDao<Edition, Integer> dao = DatabaseAdapter.getInstance().getEditionsDao();
        Edition oldEdition = dao.queryForId((int) edition.mId);

        if (oldEdition == null) {
            dao.create(edition);
        } else {
            trySetCurrentPageToEdition(edition, oldEdition);
            dao.update(edition);
        }
    }

    /**
     * If the stored current page cannot be resolved, the incoming edition's own current page is
     * kept and the failure is only logged.
     */
    private static void trySetCurrentPageToEdition(Edition edition, Edition oldEdition) {
        try {
            edition.setCurrentPage(oldEdition.getCurrentPage());
        } catch (PageNotFoundException e) {
            Log.e(LOG_TAG, ":: trySetCurrentPageToEdition ::" + e.getMessage());
        }
    }

    public static void updateEdition(Edition edition) {
        DatabaseAdapter.getInstance().getEditionsDao().update(edition);
    }

    /**
     * Returns the edition with its pages attached, ordered by position; a missing edition throws
     * before pages are queried.
     */
    public static Edition getEdition(long editionId) throws EditionNotFoundException {
        Edition edition = DatabaseAdapter.getInstance().getEditionsDao().queryForId((int) editionId);

        if (edition == null) {
            throw new EditionNotFoundException(editionId);
        }

        edition.setPages(DatabaseHelper.getPagesOfEdition(editionId));

        return edition;
    }

    /**
     * Unknown editions yield the caller's default. If the current page is a payment page,
     * Integer.MAX_VALUE is returned instead of a real index, so callers must treat that value
     * specially or clamp it.
     */
    public static int getLastSelectedPageIndex(long editionId, int defaultIndex) {
        Edition edition = DatabaseAdapter.getInstance().getEditionsDao().queryForId((int) editionId);

        if (edition == null) {
            return defaultIndex;
        } else if (edition.isCurPagePayment()) {
            return Integer.MAX_VALUE;
        } else {
            return edition.getCurrentPageIndex(defaultIndex);
        }
    }

    /**
     * Does nothing when the edition is not stored, so it cannot create a row.
     */
    public static void setLastSelectedPageIndex(long editionId, int index) {
        RuntimeExceptionDao<Edition, Integer> dao = DatabaseAdapter.getInstance().getEditionsDao();
        Edition edition = dao.queryForId((int) editionId);

        if (edition != null) {
            edition.setCurrentPage(index);
            dao.update(edition);
        }
    }
    // endregion

    // region edition.cover

    public static boolean areCoversInDatabase() {
        // Any failure while counting is treated as "no covers".
        try {
            return DatabaseAdapter.getInstance().getCoversDao().countOf() > 0;
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: areCoversInDatabase ::", e);
            return false;
        }
    }

    public static boolean isEditionInDatabase(long editionId) {
        return DatabaseAdapter.getInstance().getEditionsDao().queryForId((int) editionId) != null;
    }

    /**
     * Only acts when the passed cover is flagged new. It re-reads the cover by edition id and
     * updates that copy, so the caller's object keeps mIsNew set to true.
     */
    public static void updateCoverNotNew(Cover cover) throws CoverNotFoundException {
        if (cover.mIsNew) {
            Cover dbCover = DatabaseHelper.getCover(cover.mEditionId);
            dbCover.mIsNew = false;
            updateCover(dbCover);
        }
    }
    // endregion

    // region Category
    public static void createOrUpdateCategory(Category category) {
        // On update, the stored mAreCoversInitialized flag is copied over so refreshing a category
        // from elsewhere does not reset it.
        RuntimeExceptionDao<Category, Integer> dao = DatabaseAdapter.getInstance().getCategoriesDao();
        Category oldCategory = dao.queryForId((int) category.mId);

        if (oldCategory == null) {
            dao.create(category);
        } else {
            category.mAreCoversInitialized = oldCategory.mAreCoversInitialized;
            dao.update(category);
        }
    }
    // endregion

    // region SubscriptionType
    public static SubscriptionType getSubscriptionType(long subscriptionTypeId) throws SubscriptionTypeNotFoundException {
        SubscriptionType subscriptionType = DatabaseAdapter
                .getInstance()
                .getSubscriptionTypesDao().queryForId((int) subscriptionTypeId);

        if (subscriptionType == null) {
            throw new SubscriptionTypeNotFoundException(subscriptionTypeId);
        }

        return subscriptionType;
    }
    // endregion

    // region Page
    public static long getEditionIdOfPage(long pageId) throws EditionNotFoundException {
        // The page id is a long, so only digits reach the SQL text. Any failure, including a page
        // with no row, becomes an EditionNotFoundException without an id.
        try {
            return DatabaseAdapter.getInstance().getPagesDao().queryRawValue("SELECT edition_id FROM pages WHERE id = " + pageId);
        } catch (Exception e) {
            throw new EditionNotFoundException();
        }
    }
    // endregion

    // region Bookmark
    public static long getPageIdOfBookmark(long bookmarkId) throws BookmarkNotFoundException {
        // Same pattern as getEditionIdOfPage: a numeric id in raw SQL, with every failure mapped
        // to BookmarkNotFoundException.
        try {
            return DatabaseAdapter.getInstance().getBookmarksDao().queryRawValue("SELECT page_id FROM bookmarks WHERE id = " + bookmarkId);
        } catch (Exception e) {
            throw new BookmarkNotFoundException();
        }
    }

    /**
     * Counts the edition's pages in SQL without loading them; an SQLException gives 0.
     */
    public static long getPagesCountOfEdition(long editionId) {
        try {
            return queryPagesCountOfEdition(editionId);
        } catch (SQLException e) {
            return 0;
        }
    }

    private static long queryPagesCountOfEdition(long editionId) throws SQLException {
        QueryBuilder<Page, Integer> queryBuilder = DatabaseAdapter.getInstance().getPagesDao().queryBuilder();

        Where<Page, Integer> where = queryBuilder.where();
        where.eq("edition_id", editionId);

        return queryBuilder.countOf();
    }
    // endregion

    // region Category
    public static boolean isCategoryInDatabase(long categoryId) {
        return DatabaseAdapter.getInstance().getCategoriesDao().queryForId((int) categoryId) != null;
    }
    // endregion

    @SuppressWarnings("ConstantConditions")
    public static void deleteBookmarks(long editionId) {
        // Loads all bookmarks of the edition and deletes them as a collection; editions without
        // bookmarks cause no delete.
        RuntimeExceptionDao<Bookmark, Integer> dao = DatabaseAdapter.getInstance().getBookmarksDao();
        dao.delete(dao.queryForEq("edition_id", editionId));
    }

    /**
     * Empties the whole bookmarks table through TableUtils, faster than deleting row by row; it
     * does not call deleteResource on any bookmark.
     */
    public static void deleteAllBookmarks() throws SQLException {
        TableUtils.clearTable(DatabaseAdapter.getInstance().getBookmarksDao().getConnectionSource(), Bookmark.class);
    }

    /**
     * A missing cover throws before anything is written; null is accepted as the new URL.
     */
    public static void updateCoverWithEditionJsonUrl(long coverId, String editionJsonUrl) throws CoverNotFoundException {
        Cover cover = getCover(coverId);
        cover.mEditionJsonUrl = editionJsonUrl;
        updateCover(cover);
    }

    /**
     * Clears the stored edition JSON URL by writing null, logging instead of throwing when the
     * cover is absent.
     */
    public static void tryRemoveEditionJsonUrlFromCover(long coverId) {
        try {
            DatabaseHelper.updateCoverWithEditionJsonUrl(coverId, null);
        } catch (CoverNotFoundException e) {
            Log.e(LOG_TAG, ":: tryRemoveEditionJsonUrlFromCover ::", e);
        }
    }

    public static void updateCover(Cover cover) {
        DatabaseAdapter.getInstance().getCoversDao().update(cover);
    }

    /**
     * Filters subscriptions by store_type; the meaning of each int value is defined outside this
     * class.
     */
    public static List<Subscription> getUserSubscriptionsOfStoreType(int storeType) {
        return DatabaseAdapter.getInstance().getSubscriptionsDao().queryForEq("store_type", storeType);
    }

    /**
     * Clears the current page on every edition, one update per row.
     */
    public static void deleteLastPages() {
        RuntimeExceptionDao<Edition, Integer> dao = DatabaseAdapter.getInstance().getEditionsDao();
        for (Edition edition : dao.queryForAll()) {
            edition.setCurrentPage(null);
            dao.update(edition);
        }
    }

    // region PromotionElement
    public static List<PromotionElement> getPromotionElements() {
        // Only SQLException is caught; other failures propagate to the caller.
        try {
            return queryPromotionElements();
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getPromotionElements ::", e);
            return new ArrayList<>();
        }
    }

    private static List<PromotionElement> queryPromotionElements() throws SQLException {
        QueryBuilder<PromotionElement, Integer> queryBuilder = DatabaseAdapter.getInstance().getPromotionElementsDao().queryBuilder();

        // Each target helper yields either a clause that passes every row (flag on) or one that
        // excludes that target (flag off). The subscriptions target is dropped only when both of
        // its flags are off. Rows with a null target would fail the NOT comparisons under SQL null
        // rules, so the trailing OR IS NULL adds them back. Example: sharing_enabled false and the
        // rest true keeps all rows except those targeting sharing.
        Where<PromotionElement, Integer> where = queryBuilder.where();

        where.and(
                getWhereForPromotionElementTarget(where, "sharing", "sharing_enabled"),
                getWhereForPromotionElementTarget(where, "vouchers", "voucher_enabled"),
                getWhereForPromotionElementTarget(where, "login", "sign_in_enabled"),
                where.or(
                        getWhereForPromotionElementTarget(where, "subscriptions", "iap_subscription_purchase_enabled"),
                        getWhereForPromotionElementTarget(where, "subscriptions", "active_subscription_view_enabled")
                )
        ).or().isNull("target");

        // Ordering is applied before filtering, and the filter preserves order, so the result
        // stays sorted by position.
        queryBuilder.orderBy("position", true);

        return removePromotionElementWithNoValidAppStoreUrl(queryBuilder.query());
    }

    /**
     * Pushes exactly one clause onto the shared Where so it can be combined by the enclosing
     * and/or. "NOT id = -1" acts as an always-true clause for enabled targets, as long as no row
     * has id -1.
     */
    private static Where<PromotionElement, Integer> getWhereForPromotionElementTarget(
            Where<PromotionElement, Integer> where,
            String targetName,
            String brandingKey) throws SQLException {

        if (Branding.getBoolean(brandingKey)) {
            return where.not().eq("id", -1);
        } else {
            return where.not().eq("target", targetName);
        }
    }

    /**
     * Builds a new list instead of removing from the query result, dropping only GOTO_APPSTORE
     * elements whose store target is empty or null.
     */
    private static List<PromotionElement> removePromotionElementWithNoValidAppStoreUrl(List<PromotionElement> originalList) {
        List<PromotionElement> copyList = new ArrayList<>();

        for (PromotionElement promotionElement : originalList) {
            if (promotionElement.getAction() != PromotionAction.GOTO_APPSTORE || !TextUtils.isEmpty(promotionElement.getGoToAppStoreTarget())) {
                copyList.add(promotionElement);
            }
        }

        return copyList;
    }
    // endregion

    public static void createOrUpdateCover(Cover cover) {
        // Inserts or overwrites the cover row by its id.
        DatabaseAdapter.getInstance().getCoversDao().createOrUpdate(cover);
    }

    /**
     * Walks covers from least recently opened, refreshing each cover's download status from disk
     * before checking it, and returns the first downloaded one. None downloaded throws
     * CoverNotFoundException.
     */
    public static Cover getLeastRecentlyOpenedCover() throws CoverNotFoundException {
        for (Cover cover : getCoversOrderedByLastOpenedDate()) {
            cover.updateDownloadStatus();

            if (cover.isDownloaded()) {
                return cover;
            }
        }

        throw new CoverNotFoundException();
    }

    private static List<Cover> getCoversOrderedByLastOpenedDate() {
        try {
            return queryCoversOrderedByLastOpenedDate();
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getCoversOrderedByLastOpenedDate ::", e);
            return new ArrayList<>();
        }
    }

    private static List<Cover> queryCoversOrderedByLastOpenedDate() throws SQLException {
        QueryBuilder<Cover, Integer> queryBuilder = DatabaseAdapter.getInstance().getCoversDao().queryBuilder();

        queryBuilder.orderBy("last_opened_date", true);

        return queryBuilder.query();
    }

    /**
     * Stamps the current time as the last opened date and persists it; a missing cover throws
     * before any write.
     */
    public static void updateCoverLastOpened(long coverId) throws CoverNotFoundException {
        Cover cover = DatabaseHelper.getCover(coverId);

        cover.mLastOpenedDate = new Date(System.currentTimeMillis());

        DatabaseHelper.updateCover(cover);
    }

    /**
     * Collects downloaded covers ordered least recently opened first and returns the oldest ones
     * beyond the keep limit. Example: 7 downloaded and 5 to keep gives the first 2. When the limit
     * is at least the count, the difference is zero or negative and the loop adds nothing.
     */
    public static List<Cover> getAllLeastRecentlyOpenedCoversOverLimit() {
        List<Cover> editionsToDelete = new ArrayList<>();
        List<Cover> downloadedCovers = new ArrayList<>();

        for (Cover cover : DatabaseHelper.getCoversOrderedByLastOpenedDate()) {
            cover.updateDownloadStatus();

            if (cover.isDownloaded()) {
                downloadedCovers.add(cover);
            }
        }

        int amountOfEditionsToDelete = downloadedCovers.size() - PreferencesHelper.getAmountOfEditionsToKeep();

        for (int i = 0; i < amountOfEditionsToDelete; i++) {
            editionsToDelete.add(downloadedCovers.get(i));
        }

        return editionsToDelete;
    }

    /**
     * get the earliest publish date for the profile or throw SQLException.
     */
    public static Date getEarliestPublishDate() throws SQLException {
        // Only the earliest_publish_date column is selected, so the returned Profile has just that
        // field filled.
        QueryBuilder<Profile, Integer> queryBuilder = DatabaseAdapter.getInstance().getProfileDao().queryBuilder();
        queryBuilder.selectColumns("earliest_publish_date");
        PreparedQuery<Profile> preparedQuery = queryBuilder.prepare();
        Profile profile = DatabaseAdapter.getInstance().getProfileDao().queryForFirst(preparedQuery);
        if (profile != null && profile.mEarliestPublishDate != null) {
            return profile.mEarliestPublishDate;
        } else {
            throw new SQLException("earliest_publish_date is null");
        }
    }

    /**
     * Deletes every relation row whose category_id matches the given category.
     */
    public static void deleteCategoryCoverRelation(Category category) throws SQLException {
        DeleteBuilder<CategoryCoverRelation, Integer> deleteBuilder = DatabaseAdapter.getInstance().getCategoryCoverRelationsDao().deleteBuilder();

        Where<CategoryCoverRelation, Integer> where = deleteBuilder.where();
        where.eq("category_id", category);

        deleteBuilder.delete();
    }

    /**
     * Deletes the cover's relations by its edition id, which is how cover_id is filled in relation
     * rows.
     */
    public static void deleteCategoryCoverRelation(Cover cover) throws SQLException {
        DeleteBuilder<CategoryCoverRelation, Integer> deleteBuilder = DatabaseAdapter.getInstance().getCategoryCoverRelationsDao().deleteBuilder();

        Where<CategoryCoverRelation, Integer> where = deleteBuilder.where();
        where.eq("cover_id", cover.mEditionId);

        deleteBuilder.delete();
    }

    public static void createOrUpdateSharedWidgetData(SharedWidgetData widgetData) {
        DatabaseAdapter.getInstance().getSharedWidgetDatasDao().createOrUpdate(widgetData);
    }

    public static void createOrUpdateSpecificWidgetData(SpecificWidgetData widgetData) {
        DatabaseAdapter.getInstance().getSpecificWidgetDatasDao().createOrUpdate(widgetData);
    }

    public static void createOrUpdateWidgetDataHolder(WidgetDataHolder widgetDataHolder) {
        DatabaseAdapter.getInstance().getWidgetDataHoldersDao().createOrUpdate(widgetDataHolder);
    }

    public static void deleteSharedWidgetData(long widgetDataId) {
        // The ids are narrowed to int to match the DAO's Integer key; deleting an absent id
        // removes nothing.
        DatabaseAdapter.getInstance().getSharedWidgetDatasDao().deleteById((int) widgetDataId);
    }

    public static void deleteSpecificWidgetData(long widgetDataId) {
        DatabaseAdapter.getInstance().getSpecificWidgetDatasDao().deleteById((int) widgetDataId);
    }

    public static void deleteWidgetDataHolder(long widgetDataHolderId) {
        DatabaseAdapter.getInstance().getWidgetDataHoldersDao().deleteById((int) widgetDataHolderId);
    }

    /**
     * Returns the first stored selection matching exactly. An empty input matches a selection with
     * no categories; otherwise the ids must match one to one. No match throws.
     */
    public static CategorySelection getCategorySelection(List<Category> categories) throws CategorySelectionNotFoundException {
        for (CategorySelection categorySelection : getCategorySelections()) {
            if ((categories.isEmpty() && !categorySelection.hasCategories()) || categorySelectionContainsAllCategories(categorySelection, categories)) {
                return categorySelection;
            }
        }

        throw new CategorySelectionNotFoundException();
    }

    /**
     * A failed query is logged and gives an empty list, which callers see as a selection without
     * categories.
     */
    public static List<Category> getCategoriesOfCategorySelection(long categorySelectionId) {
        try {
            return queryCategoriesOfCategorySelection(categorySelectionId);
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getCategoriesOfCategorySelection ::", e);
            return new ArrayList<>();
        }
    }

    /**
     * Two-step join in one query: the relation subquery yields category ids for the selection, and
     * the outer query loads those categories via IN.
     */
    private static List<Category> queryCategoriesOfCategorySelection(long categorySelectionId) throws SQLException {
        QueryBuilder<CategoryCategorySelectionRelation, Integer> ccsrQueryBuilder = DatabaseAdapter.getInstance().getCategoryCategorySelectionRelationsDao().queryBuilder();
        QueryBuilder<Category, Integer> cQueryBuilder = DatabaseAdapter.getInstance().getCategoriesDao().queryBuilder();

        ccsrQueryBuilder.selectColumns("category_id");
        Where<CategoryCategorySelectionRelation, Integer> ccsrWhere = ccsrQueryBuilder.where();
        ccsrWhere.eq("category_selection_id", categorySelectionId);

        Where<Category, Integer> cWhere = cQueryBuilder.where();
        cWhere.in("id", ccsrQueryBuilder);

        return cQueryBuilder.query();
    }

    /**
     * Loads every selection and fills mCategories for each, one extra query per selection.
     */
    private static List<CategorySelection> getCategorySelections() {
        List<CategorySelection> categorySelectionList = DatabaseAdapter.getInstance().getCategorySelectionsDao().queryForAll();

        for (CategorySelection categorySelection : categorySelectionList) {
            categorySelection.mCategories = getCategoriesOfCategorySelection(categorySelection.getId());
        }

        return categorySelectionList;
    }

    /**
     * Counts input categories whose id appears in the selection. A match needs that count to equal
     * both list sizes and to be positive, so the empty case is handled only by the caller.
     * Example: input {1, 2} against selection {1, 2, 3} counts 2, which differs from 3, so it does
     * not match.
     */
    private static boolean categorySelectionContainsAllCategories(CategorySelection categorySelection, List<Category> categories) {
        int matchingCategories = 0;
        List<Category> categoriesOfSelection = categorySelection.mCategories;
        for (Category category : categories) {
            for (Category selectionCategory : categoriesOfSelection) {
                if (category.mId == selectionCategory.mId) {
                    matchingCategories++;
                    break;
                }
            }
        }

        return matchingCategories == categories.size()
                && matchingCategories == categorySelection.mCategories.size()
                && matchingCategories > 0;
    }

    public static void createOrUpdateCategorySelection(CategorySelection categorySelection) {
        DatabaseAdapter.getInstance().getCategorySelectionsDao().createOrUpdate(categorySelection);
    }

    public static void updateCategorySelection(CategorySelection categorySelection) {
        DatabaseAdapter.getInstance().getCategorySelectionsDao().update(categorySelection);
    }

    /**
     * Loads the row and its categories; mCategories is always replaced with the freshly queried
     * list.
     */
    public static CategorySelection getCategorySelection(long id) throws CategorySelectionNotFoundException {
        CategorySelection categorySelection = DatabaseAdapter.getInstance().getCategorySelectionsDao().queryForId((int) id);

        if (categorySelection == null) {
            throw new CategorySelectionNotFoundException();
        }

        categorySelection.mCategories = DatabaseHelper.getCategoriesOfCategorySelection(categorySelection.getId());

        return categorySelection;
    }

    /**
     * The current selection id comes from preferences, so a stale id throws
     * CategorySelectionNotFoundException.
     */
    public static CategorySelection getCurrentCategorySelection() throws CategorySelectionNotFoundException {
        return getCategorySelection(PreferencesHelper.getCurrentCategorySelectionId());
    }

    /**
     * A missing current selection counts as no filter.
     */
    public static boolean isFilterSet() {
        try {
            return getCurrentCategorySelection().isFilterSet();
        } catch (CategorySelectionNotFoundException e) {
            return false;
        }
    }

    public static boolean areTopicsInDatabase() {
        try {
            // Any failure while counting is treated as "no topics".
            return DatabaseAdapter.getInstance().getTopicsDao().countOf() > 0;
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: areTopicsInDatabase ::", e);
            return false;
        }
    }

    public static void createOrUpdateTopic(Topic topic) {
        DatabaseAdapter.getInstance().getTopicsDao().createOrUpdate(topic);
    }

    /**
     * Topics are sorted by ascending position; an SQLException gives an empty list.
     */
    public static List<Topic> getTopics() {
        try {
            return queryTopics();
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: getTopics ::", e);
            return new ArrayList<>();
        }
    }

    private static List<Topic> queryTopics() throws SQLException {
        QueryBuilder<Topic, Integer> queryBuilder = DatabaseAdapter.getInstance().getTopicsDao().queryBuilder();
        queryBuilder.orderBy("position", true);
        return queryBuilder.query();
    }

    public static Topic getTopicOfCategory(Category category) throws TopicNotFoundException {
        // If several topics share the category id, the first row returned is used.
        List<Topic> topics = DatabaseAdapter.getInstance().getTopicsDao().queryForEq("category_id", category.mId);

        if (topics.isEmpty()) {
            throw new TopicNotFoundException(category.mId);
        }

        return topics.get(0);
    }

    @SuppressWarnings("ConstantConditions")
    public static void deleteTopic(Topic topic) {
        DatabaseAdapter.getInstance().getTopicsDao().delete(topic);
    }

    /**
     * Pages are ordered by position, so index 0 is the first page. With no pages, get(0) throws
     * IndexOutOfBoundsException.
     */
    public static String getFirstJPGPageUrlOfEdition(long editionId) throws FileNameExtractionException, EditionNotFoundException {
        return getPagesOfEdition(editionId).get(0).mJpgUrl;
    }

    public static void createOrUpdateShop(Shop shop) {
        DatabaseAdapter.getInstance().getShopsDao().createOrUpdate(shop);
    }

    public static Shop getShopOfCover(Cover cover) throws ShopNotFoundException {
        // Shops are keyed by edition id; if several match, the first returned is used.
        List<Shop> shops = DatabaseAdapter.getInstance().getShopsDao().queryForEq("edition_id", cover.mEditionId);

        if (shops.isEmpty()) {
            throw new ShopNotFoundException(cover.mEditionId);
        }

        return shops.get(0);
    }

    /**
     * A cover without a shop throws before any delete.
     */
    public static void deleteShopOfCover(Cover cover) throws ShopNotFoundException {
        deleteShop(getShopOfCover(cover));
    }

    @SuppressWarnings("ConstantConditions")
    public static void deleteShop(Shop shop) {
        DatabaseAdapter.getInstance().getShopsDao().delete(shop);
    }

    public static void createOrUpdateCategoryCategorySelectionRelation(CategoryCategorySelectionRelation ccsr) {
        DatabaseAdapter.getInstance().getCategoryCategorySelectionRelationsDao().createOrUpdate(ccsr);
    }

    public static void createOrUpdateTopicSettings(TopicSettings topicSettings) {
        // Forces the fixed key 123, the same one getTopicSettings reads, so the table holds at
        // most one settings row that each call overwrites.
        topicSettings.mId = 123;
        DatabaseAdapter.getInstance().getTopicSettingsDao().createOrUpdate(topicSettings);
    }

    public static void createOrUpdateTopicsPerPageSetting(TopicsPerPageSetting topicsPerPageSetting) {
        // Uses the same fixed-key pattern as topic settings, in its own table.
        topicsPerPageSetting.mId = 123;
        DatabaseAdapter.getInstance().getTopicsPerPageSettingsDao().createOrUpdate(topicsPerPageSetting);
    }

    public static TopicSettings getTopicSettings() throws TopicSettingsNotFoundException {
        // Reads the single row stored under the fixed key 123; absent means settings were never
        // saved.
        TopicSettings topicSettings = DatabaseAdapter.getInstance().getTopicSettingsDao().queryForId(123);

        if (topicSettings == null) {
            throw new TopicSettingsNotFoundException();
        }

        return topicSettings;
    }

    /**
     * Resets filter parameters on every stored selection and writes each back.
     */
    public static void resetFilterParams() {
        List<CategorySelection> categorySelections = DatabaseAdapter.getInstance().getCategorySelectionsDao().queryForAll();
        for (CategorySelection categorySelection : categorySelections) {
            categorySelection.resetFilterParams();
            updateCategorySelection(categorySelection);
        }
    }

    /**
     * Copies the filter parameters of the current selection onto the given one, saves it, then
     * writes its category relations. If no current selection exists, the exception is thrown
     * before anything is saved.
     */
    public static CategorySelection overtakeFilterParamsFromCurrentCategorySelection(CategorySelection categorySelection) throws CategorySelectionNotFoundException {
        categorySelection.setFilterParams(getCurrentCategorySelection().getFilterParams());
        createOrUpdateCategorySelection(categorySelection);
        updateCategoriesWithCategorySelection(categorySelection);
        return categorySelection;
    }

    /**
     * Writes one relation row per category in mCategories using createOrUpdate, so existing pairs
     * are overwritten, not duplicated.
     */
    private static void updateCategoriesWithCategorySelection(CategorySelection categorySelection) {
        List<Category> categories = categorySelection.mCategories;

        for (Category category : categories) {
            CategoryCategorySelectionRelation relation = new CategoryCategorySelectionRelation(category, categorySelection);
            createOrUpdateCategoryCategorySelectionRelation(relation);
        }
    }

    public static long getTopicsCount() {
        return DatabaseAdapter.getInstance().getTopicsDao().countOf();
    }

    /**
     * Any failure, including an unset filter date, is logged and gives an empty list.
     */
    public static List<Cover> getCoversOfCategorySelection(CategorySelection categorySelection) {
        try {
            return queryCoversOfCategorySelection(categorySelection);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getCoversOfCategory ::", e);
            return new ArrayList<>();
        }
    }

    /**
     * Loads covers whose edition_id appears among the selection's relation rows, newest first,
     * then cuts off the newer covers that precede the filter window.
     */
    private static List<Cover> queryCoversOfCategorySelection(CategorySelection categorySelection) throws SQLException, DateNotSetException {
        QueryBuilder<Cover, Integer> queryBuilder = DatabaseAdapter.getInstance().getCoversDao().queryBuilder();
        QueryBuilder<CategoryCoverRelation, Integer> subQueryBuilder = getCategoryCoverRelationQueryBuilderForCategorySelection(categorySelection);

        Where<Cover, Integer> where = queryBuilder.where();
        where.in("edition_id", subQueryBuilder);

        queryBuilder.orderBy("published_at", false);

        List<Cover> coverList = queryBuilder.query();

        // subList returns a view backed by the query result, not a copy.
        return coverList.subList(getStartIndexOfFilteredCovers(coverList, categorySelection), coverList.size());
    }

    /**
     * With a filter set, returns the index of the first cover whose publish time lies within
     * from..to, bounds included. Because covers are newest first, covers before it are newer than
     * the window, while older ones after it are kept. Example: publish days 10, 8, 5, 2 with
     * window 4..8 gives index 1, so 8, 5, 2 remain. No cover in the window, or no filter, gives 0
     * and the full list.
     */
    private static int getStartIndexOfFilteredCovers(List<Cover> coverList, CategorySelection categorySelection) throws DateNotSetException {
        if (categorySelection.isFilterSet()) {
            for (int i = 0; i < coverList.size(); i++) {
                Cover cover = coverList.get(i);
                long coverPublishedAt = cover.mPublishedAt.getTime();

                if (coverPublishedAt >= categorySelection.getFilterDateFrom().getTime() && coverPublishedAt <= categorySelection.getFilterDateTo().getTime()) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * Selects only cover_id so the builder can be used as an IN subquery, filtered to the
     * selection's id.
     */
    private static QueryBuilder<CategoryCoverRelation, Integer> getCategoryCoverRelationQueryBuilderForCategorySelection(CategorySelection categorySelection) throws SQLException {
        QueryBuilder<CategoryCoverRelation, Integer> queryBuilder = DatabaseAdapter.getInstance().getCategoryCoverRelationsDao().queryBuilder();

        queryBuilder.selectColumns("cover_id");
        Where<CategoryCoverRelation, Integer> where = queryBuilder.where();

        where.eq("category_selection_id", categorySelection.getId());

        return queryBuilder;
    }

    public static void createOrUpdateCategoryCoverRelation(CategoryCoverRelation relation) {
        DatabaseAdapter.getInstance().getCategoryCoverRelationsDao().createOrUpdate(relation);
    }

    public static List<CategoryCoverRelation> getCategoryCoverRelations(CategorySelection categorySelection) {
        try {
            return queryCategoryCoverRelations(categorySelection);
        } catch (SQLException e) {
            Log.e(LOG_TAG, " :: getCategoryCoverRelations :: ", e);
            return new ArrayList<>();
        }
    }

    /**
     * Runs the same builder directly, so returned relations have only cover_id populated.
     */
    private static List<CategoryCoverRelation> queryCategoryCoverRelations(CategorySelection categorySelection) throws SQLException {
        return getCategoryCoverRelationQueryBuilderForCategorySelection(categorySelection).query();
    }

    public static List<Cover> getCoversWithoutCategoryCoverRelation() {
        try {
            return queryCoversWithoutCategoryCoverRelation();
        } catch (SQLException e) {
            Log.e(LOG_TAG, " :: getCoversWithoutCategoryCoverRelation :: ", e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns covers whose edition_id is not listed as cover_id in any relation row, of any
     * selection.
     */
    private static List<Cover> queryCoversWithoutCategoryCoverRelation() throws SQLException {
        QueryBuilder<CategoryCoverRelation, Integer> ccrQueryBuilder = DatabaseAdapter.getInstance().getCategoryCoverRelationsDao().queryBuilder();
        QueryBuilder<Cover, Integer> cQueryBuilder = DatabaseAdapter.getInstance().getCoversDao().queryBuilder();

        ccrQueryBuilder.selectColumns("cover_id");
        Where<Cover, Integer> ccWhere = cQueryBuilder.where();
        ccWhere.not().in("edition_id", ccrQueryBuilder);
        return cQueryBuilder.query();
    }

    public static List<Place> getPlaces() {
        return DatabaseAdapter.getInstance().getPlacesDao().queryForAll();
    }

    /**
     * An SQLException is swallowed without logging and gives an empty list.
     */
    public static List<Article> getArticles(String sectionId) {
        try {
            return queryArticles(sectionId);
        } catch (SQLException e) {
            return new ArrayList<>();
        }
    }

    /**
     * "section_id_all" disables the section filter; any other value, including null, filters by
     * equality. Articles come newest first by publish_date.
     */
    private static List<Article> queryArticles(String sectionId) throws SQLException {
        QueryBuilder<Article, Integer> articleQueryBuilder = DatabaseAdapter.getInstance().getArticlesDao().queryBuilder();

        if (!TextUtils.equals(sectionId, "section_id_all")) {
            articleQueryBuilder.where().eq("section_id", sectionId);
        }

        articleQueryBuilder.orderBy("publish_date", false);

        return articleQueryBuilder.query();
    }

    public static List<Section> getSections() {
        try {
            return querySections();
        } catch (SQLException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Sections are sorted by ascending position.
     */
    private static List<Section> querySections() throws SQLException {
        QueryBuilder<Section, Integer> queryBuilder = DatabaseAdapter.getInstance().getSectionsDao().queryBuilder();
        queryBuilder.orderBy("position", true);
        return queryBuilder.query();
    }

    /**
     * Looks up the section id saved in preferences and falls back to the first section's name when
     * that id is not stored.
     */
    public static String getCurrentSectionName() {
        List<Section> sections = DatabaseAdapter.getInstance().getSectionsDao().queryForEq("id", PreferencesHelper.getCurrentSectionId());

        if (sections.isEmpty()) {
            return getFirstSectionName();
        }

        return sections.get(0).mName;
    }

    /**
     * Takes the first row of an unordered queryForAll, not the lowest position; an empty table
     * gives "".
     */
    public static String getFirstSectionName() {
        List<Section> sections = DatabaseAdapter.getInstance().getSectionsDao().queryForAll();

        if (sections.isEmpty()) {
            return "";
        }

        return sections.get(0).mName;
    }
}
