/*
 * Category node of a profile tree, persisted through ORMLite and filled from HAL JSON by Gson. Id,
 * parent, name, weight and topic arrive with the JSON, while the paging and URL columns are
 * app-side state. After parsing, initUrlsFromJsonHalLinks must run to copy the covers, next-covers
 * and image links out of the unpersisted _links block into stored columns. The overrides expose
 * the id, the parent id, the weight as position and the name as title to AbstractNodeData.
 */
package com.zaltafen.pmx_client.models.profile;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.interfaces.JsonHalCompatible;
import com.zaltafen.pmx_client.models.AbstractNodeData;
import com.zaltafen.pmx_client.models.hal.links.CategoryLinks;

public class Category extends AbstractNodeData implements JsonHalCompatible {
    public static final long ID_ALL = 0L;

    /**
     * The table name is derived by ORMLite from the class itself, so queries can use it without a
     * hard-coded string.
     */
    public static final String DB_TABLE_NAME = DatabaseTableConfig.extractTableName(Category.class);

    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_TOTAL_PAGES = "total_pages";
    public static final String DB_COLUMN_CURRENT_PAGE_NUMBER = "current_page_number";
    public static final String DB_COLUMN_ARE_COVERS_INITIALIZED = "are_covers_initialized";
    public static final String DB_COLUMN_IMAGE_URL = "image_url";
    public static final String DB_COLUMN_COVERS_URL = "covers_url";
    public static final String DB_COLUMN_NEXT_COVERS_URL = "next_covers_url";
    public static final String DB_COLUMN_PARENT_ID = "parent_id";
    public static final String DB_COLUMN_WEIGHT = "weight";
    public static final String DB_COLUMN_TOPIC_ID = "topic_id";
    public static final String DB_COLUMN_NAME = "name";

    private static final String LOG_TAG = "Category";

    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    @SerializedName("id")
    public long mId;

    /**
     * Boxed so a missing parent stays null, which getParentId passes on unchanged.
     */
    @DatabaseField(columnName = DB_COLUMN_PARENT_ID)
    @SerializedName("parent_id")
    public Long mParentId;

    @DatabaseField(columnName = DB_COLUMN_NAME)
    @SerializedName("name")
    public String mName;

    @DatabaseField(columnName = DB_COLUMN_WEIGHT)
    @SerializedName("weight")
    public int mWeight;

    /**
     * Stored as a foreign key column; with foreignAutoRefresh ORMLite loads the full Topic
     * whenever a Category is read.
     */
    @DatabaseField(columnName = DB_COLUMN_TOPIC_ID, foreign = true, foreignAutoRefresh = true)
    @SerializedName("topic")
    private Topic mTopic;

    /**
     * Not a database field, so it exists only on freshly parsed objects; the URLs it holds must be
     * copied out by initUrlsFromJsonHalLinks before saving.
     */
    @SerializedName("_links")
    private CategoryLinks mLinks;

    // in application data

    @DatabaseField(columnName = DB_COLUMN_TOTAL_PAGES)
    public int mTotalPages;

    @DatabaseField(columnName = DB_COLUMN_CURRENT_PAGE_NUMBER)
    public int mCurrentPageNumber;

    @DatabaseField(columnName = DB_COLUMN_COVERS_URL)
    public String mCoversUrl;

    @DatabaseField(columnName = DB_COLUMN_NEXT_COVERS_URL)
    public String mNextCoversUrl;

    @DatabaseField(columnName = DB_COLUMN_IMAGE_URL)
    public String mImageUrl;

    @DatabaseField(columnName = DB_COLUMN_ARE_COVERS_INITIALIZED)
    public boolean mAreCoversInitialized;

    public Category() {
    }

    /**
     * Starts both cover URLs as empty strings rather than null; the no-argument constructor, used
     * by ORMLite and Gson, leaves them null.
     */
    public Category(long id) {
        mId = id;
        mCoversUrl = "";
        mNextCoversUrl = "";
    }

    @Override
    public Long getId() {
        return mId;
    }

    /**
     * Without links it returns at once and keeps the stored URLs. Each of the three copies runs on
     * its own, so one missing link only logs a warning and leaves that field as it was while the
     * others still update.
     */
    @Override
    public void initUrlsFromJsonHalLinks() {
        if (mLinks == null)
            return;

        trySetCoversUrl();
        trySetNextCoversUrl();
        trySetImageUrl();
    }

    private void trySetCoversUrl() {
        try {
            mCoversUrl = mLinks.getCoversUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetCoversUrl ::" + e.getMessage());
        }
    }

    private void trySetNextCoversUrl() {
        try {
            mNextCoversUrl = mLinks.getNextCoversUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetNextCoversUrl ::" + e.getMessage());
        }
    }

    private void trySetImageUrl() {
        try {
            mImageUrl = mLinks.getImageUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG, ":: trySetImageUrl ::" + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public Long getParentId() {
        return mParentId;
    }

    @Override
    public int getPosition() {
        return mWeight;
    }

    @Override
    public String getTitle() {
        return mName;
    }

    /**
     * Throws instead of returning null when the topic was neither in the JSON nor loaded from the
     * database.
     */
    public Topic getTopic() throws DataNotInJsonException {
        if (mTopic == null)
            throw new DataNotInJsonException("topic");

        return mTopic;
    }
}
