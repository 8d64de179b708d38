/*
 * Describes which covers to fetch for a set of categories and how far paging has progressed,
 * stored through ORMLite. Instances come only from the static create factories, which build the
 * covers URL from category ids through ServerUrlHolder or accept a ready URL. An optional date
 * range, set from FilterParams, is applied when getCoversUrl is read: the stored URL loses a page
 * query and gains date_from and date_to parameters. resetFilterParams clears the range and rewinds
 * paging.
 */
package com.zaltafen.pmx_client.models.profile;

import android.net.Uri;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.DateNotSetException;
import com.zaltafen.pmx_client.models.FilterParams;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ETagCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = CategorySelection.DB_TABLE_NAME)
public class CategorySelection {
    public static final String DB_TABLE_NAME = "category_selections";

    public static final String DB_COLUMN_INTERNAL_ID = "internal_id";
    public static final String DB_COLUMN_TOTAL_PAGES = "total_pages";
    public static final String DB_COLUMN_CURRENT_PAGE_NUMBER = "current_page_number";
    public static final String DB_COLUMN_ARE_COVERS_INITIALIZED = "are_covers_initialized";
    public static final String DB_COLUMN_COVERS_URL = "covers_url";
    public static final String DB_COLUMN_NEXT_COVERS_URL = "next_covers_url";
    public static final String DB_COLUMN_FILTER_DATE_FROM = "filter_date_from";
    public static final String DB_COLUMN_FILTER_DATE_TO = "filter_date_to";

    public static final String JSON_KEY_DATE_FROM = "date_from";
    public static final String JSON_KEY_DATE_TO = "date_to";

    /**
     * Assigned by ORMLite on insert and read back through getId; createWithoutCategories sets -1
     * instead.
     */
    @DatabaseField(columnName = DB_COLUMN_INTERNAL_ID, generatedId = true)
    private long mInternalId;

    /**
     * Has no DatabaseField, so a selection loaded from the database starts with an empty list, not
     * its categories.
     */
    public List<Category> mCategories = new ArrayList<>();

    @DatabaseField(columnName = DB_COLUMN_TOTAL_PAGES)
    public int mTotalPages;

    @DatabaseField(columnName = DB_COLUMN_CURRENT_PAGE_NUMBER)
    public int mCurrentPageNumber = 1;

    @DatabaseField(columnName = DB_COLUMN_COVERS_URL)
    private String mCoversUrl;

    @DatabaseField(columnName = DB_COLUMN_NEXT_COVERS_URL)
    public String mNextCoversUrl;

    @DatabaseField(columnName = DB_COLUMN_ARE_COVERS_INITIALIZED)
    public boolean mAreCoversInitialized;

    @DatabaseField(columnName = DB_COLUMN_FILTER_DATE_FROM)
    private Date mFilterDateFrom;

    @DatabaseField(columnName = DB_COLUMN_FILTER_DATE_TO)
    private Date mFilterDateTo;

    private CategorySelection() {
    }

    public static CategorySelection create(Category category) {
        List<Category> categories = new ArrayList<>();
        categories.add(category);
        return create(categories);
    }

    /**
     * Stores the list by reference, so later changes by the caller or by clearCategories affect
     * both. If the server API is not initialized the covers URL becomes an empty string.
     */
    public static CategorySelection create(List<Category> categories) {
        CategorySelection categorySelection = new CategorySelection();
        categorySelection.mCategories = categories;
        categorySelection.mCoversUrl = getCoversUrl(createCategoryIds(categories));

        return categorySelection;
    }

    private static String getCoversUrl(List<Long> categoryIds) {
        String coversUrl;

        try {
            coversUrl = ServerUrlHolder.getCoversUrl(categoryIds);
        } catch (ApiNotInitializedException exception) {
            coversUrl = "";
        }

        return coversUrl;
    }

    /**
     * Skips the category lookup: the URL is used as given and the category list stays empty.
     */
    public static CategorySelection create(String coversUrl) {
        CategorySelection categorySelection = new CategorySelection();
        categorySelection.mCoversUrl = coversUrl;

        return categorySelection;
    }

    private static List<Long> createCategoryIds(Collection<Category> categories) {
        List<Long> categoryIds = new ArrayList<>();
        for (Category category : categories)
            categoryIds.add(category.mId);

        return categoryIds;
    }

    /**
     * Goes through the list factory, so the covers URL is built for an empty id list, then sets
     * the internal id to -1.
     */
    public static CategorySelection createWithoutCategories() {
        CategorySelection selection = create(new ArrayList<Category>());
        selection.mInternalId = -1;

        return selection;
    }

    /**
     * Returns a fresh id list in category order; a null list gives an empty result instead of an
     * exception.
     */
    public List<Long> getCategoryIds() {
        return mCategories == null
                ? new ArrayList<Long>()
                : createCategoryIds(mCategories);
    }

    public long getId() {
        return mInternalId;
    }

    /**
     * Copies both dates; if either is null, isFilterSet stays false and no date filter reaches the
     * URL.
     */
    public void setFilterParams(FilterParams filterParams) {
        mFilterDateFrom = filterParams.getDateFrom();
        mFilterDateTo = filterParams.getDateTo();
    }

    /**
     * Formats as year-month-day with a new formatter on each call; a null date would make format
     * throw, and getCoversUrl reaches this only when both dates are set.
     */
    public String formatDate(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(date);
    }

    /**
     * Query parameters are added after any page query is stripped, so a URL ending in ?page=3
     * comes back as the base with date_from and date_to appended and no page parameter.
     */
    private String getPreparedUrl(String initialCoversUrl) {
        String baseUrl = prepareBaseUrl(initialCoversUrl);

        Uri.Builder coverUrlBuilder = Uri.parse(baseUrl).buildUpon();
        coverUrlBuilder.appendQueryParameter(JSON_KEY_DATE_FROM, formatDate(mFilterDateFrom));
        coverUrlBuilder.appendQueryParameter(JSON_KEY_DATE_TO, formatDate(mFilterDateTo));

        return coverUrlBuilder.build().toString();
    }

    /**
     * Cuts only a query that begins with ?page=; any other query is kept and the dates are added
     * to it. Empty or null input is returned as is.
     */
    private String prepareBaseUrl(String initialCoversUrl) {
        String baseUrl = initialCoversUrl;

        if (!TextUtils.isEmpty(baseUrl) && baseUrl.contains("?page=")) {
            int urlQueryStart = baseUrl.indexOf("?page=");
            baseUrl = baseUrl.substring(0, urlQueryStart);
        }

        return baseUrl;
    }

    /**
     * Afterwards isFilterSet is false and getCoversUrl returns the stored URL unchanged, page
     * query included.
     */
    public void resetFilterParams() {
        mFilterDateFrom = null;
        mFilterDateTo = null;

        mCurrentPageNumber = 1;
        ETagCache.removeAllETags();
    }

    /**
     * Builds the filtered URL on every read rather than storing it, so mCoversUrl keeps the
     * unfiltered form.
     */
    public String getCoversUrl() {
        return isFilterSet()
                ? getPreparedUrl(mCoversUrl)
                : mCoversUrl;
    }

    public boolean isFilterSet() {
        return mFilterDateFrom != null && mFilterDateTo != null;
    }

    public Date getFilterDateFrom() throws DateNotSetException {
        if (mFilterDateFrom == null) {
            throw new DateNotSetException(JSON_KEY_DATE_FROM);
        }

        return mFilterDateFrom;
    }

    public Date getFilterDateTo() throws DateNotSetException {
        if (mFilterDateTo == null) {
            throw new DateNotSetException(JSON_KEY_DATE_TO);
        }

        return mFilterDateTo;
    }

    /**
     * Unlike the two date getters this never throws; missing dates are passed on as null.
     */
    public FilterParams getFilterParams() {
        return new FilterParams(mFilterDateFrom, mFilterDateTo);
    }

    /**
     * For a selection from create(List) this also empties the caller's list, since the two share
     * it.
     */
    public void clearCategories() {
        mCategories.clear();
    }

    public boolean hasCategories() {
        return !Utils.isCollectionEmpty(mCategories);
    }
}
