package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.interfaces.HasId;

/**
 * A link offered in the reader navigation and on the sharing screen, with a name and an icon;
 * it opens in the system browser when external, else in the in-app browser. Filled from the
 * profile's "_embedded" and stored in the {@value DB_TABLE_NAME} table.
 */
@DatabaseTable(tableName = SpecialInterest.DB_TABLE_NAME)
public class SpecialInterest implements HasId<Long> {

    /**
     * Column names differ from the JSON keys for the links ("url" to "uri", "icon_url" to
     * "icon_uri").
     */
    public static final String DB_TABLE_NAME = "special_interests";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_NAME = "name";
    public static final String DB_COLUMN_URI = "uri";
    public static final String DB_COLUMN_ICON_URI = "icon_uri";
    public static final String DB_COLUMN_POSITION = "position";
    public static final String DB_COLUMN_IS_EXTERNAL = "is_external";

    /**
     * The server's id is the primary key, so no id is generated locally.
     */
    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    @SerializedName("name")
    @DatabaseField(columnName = DB_COLUMN_NAME)
    public String mName;

    @SerializedName("url")
    @DatabaseField(columnName = DB_COLUMN_URI)
    public String mUri;

    @SerializedName("icon_url")
    @DatabaseField(columnName = DB_COLUMN_ICON_URI)
    public String mIconUri;

    @SerializedName("position")
    @DatabaseField(columnName = DB_COLUMN_POSITION)
    public int mPosition;

    /**
     * Private and read through isExternalLink. A missing "external" key leaves false, which opens
     * the link in the in-app browser.
     */
    @SerializedName("external")
    @DatabaseField(columnName = DB_COLUMN_IS_EXTERNAL)
    private boolean mIsExternal;

    /**
     * True opens the system browser, false the in-app browser.
     */
    public boolean isExternalLink() {
        return mIsExternal;
    }

    @Override
    public Long getId() {
        return mId;
    }
}
