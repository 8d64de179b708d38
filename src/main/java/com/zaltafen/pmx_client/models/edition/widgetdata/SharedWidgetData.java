package com.zaltafen.pmx_client.models.edition.widgetdata;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Widget data every widget type may carry: the target of a deep link, an edition and a page
 * number in it ({"edition_id": 12, "page_number": 3}). Stored in {@value DB_TABLE_NAME} under the
 * id of its widget.
 */
@DatabaseTable(tableName = SharedWidgetData.DB_TABLE_NAME)
public class SharedWidgetData {

    /**
     * Each row is keyed by its widget's id, so a widget has at most one row here.
     */
    public static final String DB_TABLE_NAME = "shared_widget_data";
    public static final String DB_COLUMN_WIDGET_ID = "widget_id";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_PAGE_NUMBER = "page_number";

    /**
     * Not in the JSON; set to the widget's id before saving.
     */
    @DatabaseField(columnName = DB_COLUMN_WIDGET_ID, id = true)
    public long mWidgetId;

    @DatabaseField(columnName = DB_COLUMN_EDITION_ID)
    @SerializedName(DB_COLUMN_EDITION_ID)
    public long mEditionId;

    /**
     * A missing page_number stays 0, Gson's default for an int field.
     */
    @DatabaseField(columnName = DB_COLUMN_PAGE_NUMBER)
    @SerializedName(DB_COLUMN_PAGE_NUMBER)
    public int mPageNumber;

    /**
     * Data is present once an edition is named.
     */
    public boolean hasData() {
        // 0 is Gson's default for a missing edition_id, so 0 means there is no deep link target.
        return mEditionId != 0;
    }
}
