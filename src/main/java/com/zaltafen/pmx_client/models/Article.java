/*
 * A news article that is stored locally and read from JSON. Each field's database column name is
 * also its JSON key, so one constant controls both mappings. The only logic is getSubline, which
 * joins the department and the formatted publish date into one display line.
 */
package com.zaltafen.pmx_client.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.interfaces.HasId;
import com.zaltafen.pmx_client.utils.Utils;

import java.io.InvalidObjectException;
import java.util.Date;

/**
 * ORMLite maps this class to the table named by DB_TABLE_NAME, which is declared as a constant so
 * queries elsewhere can refer to it.
 */
@DatabaseTable(tableName = Article.DB_TABLE_NAME)
public class Article implements HasId<String> {

    private static final String LOG_TAG = Article.class.getSimpleName();

    public static final String DB_TABLE_NAME = "articles";

    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_HEADLINE = "headline";
    public static final String DB_COLUMN_IMAGE_URL = "image_url";
    public static final String DB_COLUMN_READ_COUNT = "read_count";
    public static final String DB_COLUMN_DEPARTMENT = "department";
    public static final String DB_COLUMN_PUBLISH_DATE = "publish_date";
    public static final String DB_COLUMN_SECTION_ID = "section_id";
    public static final String DB_COLUMN_ARTICLE_URL = "article_url";

    /**
     * With id = true, mId is the primary key but is not generated, so each article must arrive
     * with its own id, for example from the deserialized JSON.
     */
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    @SerializedName(DB_COLUMN_ID)
    public String mId;

    @DatabaseField(columnName = DB_COLUMN_HEADLINE)
    @SerializedName(DB_COLUMN_HEADLINE)
    public String mHeadline;

    @DatabaseField(columnName = DB_COLUMN_IMAGE_URL)
    @SerializedName(DB_COLUMN_IMAGE_URL)
    public String mImageUrl;

    @DatabaseField(columnName = DB_COLUMN_READ_COUNT)
    @SerializedName(DB_COLUMN_READ_COUNT)
    public String mReadCount;

    @DatabaseField(columnName = DB_COLUMN_DEPARTMENT)
    @SerializedName(DB_COLUMN_DEPARTMENT)
    public String mDepartment;

    @DatabaseField(columnName = DB_COLUMN_PUBLISH_DATE)
    @SerializedName(DB_COLUMN_PUBLISH_DATE)
    public Date mPublishDate;

    @DatabaseField(columnName = DB_COLUMN_SECTION_ID)
    @SerializedName(DB_COLUMN_SECTION_ID)
    public String mSectionId;

    @DatabaseField(columnName = DB_COLUMN_ARTICLE_URL)
    @SerializedName(DB_COLUMN_ARTICLE_URL)
    public String mArticleUrl;

    /**
     * @return department followed by the formatted publish date, or only the department
     * if the date cannot be formatted
     */
    public String getSubline() {
        // For department "Sport" the result is "Sport | " followed by whatever Utils.formatDate
        // returns for the publish date.
        try {
            return mDepartment + " | " + Utils.formatDate(mPublishDate);
        } catch (InvalidObjectException e) {
            // If formatDate throws InvalidObjectException, the subline falls back to just the
            // department and drops the separator.
            return mDepartment;
        }
    }

    /**
     * Returns the primary key mId, which satisfies the HasId<String> contract.
     */
    @Override
    public String getId() {
        return mId;
    }
}
