package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.interfaces.HasId;

/**
 * A titled link shown as a button on the imprint screen and opened in the system browser. Filled
 * from the profile's "_embedded" and stored in the {@value DB_TABLE_NAME} table.
 */
@DatabaseTable(tableName = ExternalLink.DB_TABLE_NAME)
public class ExternalLink implements HasId<Long> {

    /**
     * Names are shared by the table annotation and queries.
     */
    public static final String DB_TABLE_NAME = "external_links";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_LINK = "link";

    /**
     * The server's id is the primary key, so no id is generated locally.
     */
    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;

    /**
     * The JSON key "url" is stored in the column "link".
     */
    @SerializedName("url")
    @DatabaseField(columnName = DB_COLUMN_LINK)
    public String mLink;

    @Override
    public Long getId() {
        return mId;
    }
}
