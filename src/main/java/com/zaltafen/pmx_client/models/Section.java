package com.zaltafen.pmx_client.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.interfaces.HasId;

/**
 * An articles section, filled by Gson and persisted by ormlite in the "sections" table; the
 * column names are also the JSON keys.
 */
@DatabaseTable(tableName = Section.DB_TABLE_NAME)
public class Section implements HasId<String> {

    /**
     * The column names double as JSON keys, so renaming one changes both the table and the
     * parsing.
     */
    public static final String DB_TABLE_NAME = "sections";

    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_NAME = "name";
    public static final String DB_COLUMN_POSITION = "position";

    /**
     * id = true makes the server's id the primary key, so the same section saved again lands on
     * the same row.
     */
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    @SerializedName(DB_COLUMN_ID)
    public String mId;

    @DatabaseField(columnName = DB_COLUMN_NAME)
    @SerializedName(DB_COLUMN_NAME)
    public String mName;

    @DatabaseField(columnName = DB_COLUMN_POSITION)
    @SerializedName(DB_COLUMN_POSITION)
    public int mPosition;

    @Override
    public String getId() {
        return mId;
    }
}
