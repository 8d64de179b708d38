package com.zaltafen.pmx_client.models.edition.widgetdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Widget data that belongs to one widget type only, the "specific" part of a widget's "data".
 * The app reads no type-specific value yet, so nothing of it is mapped and it never has data to
 * store; the {@value DB_TABLE_NAME} table keeps only the widget id.
 */
@DatabaseTable(tableName = SpecificWidgetData.DB_TABLE_NAME)
public class SpecificWidgetData {

    public static final String DB_TABLE_NAME = "specific_widget_data";
    public static final String DB_COLUMN_WIDGET_ID = "widget_id";

    /**
     * Not in the JSON; set to the widget's id before saving.
     */
    @DatabaseField(columnName = DB_COLUMN_WIDGET_ID, id = true)
    public long mWidgetId;

    public boolean hasData() {
        // Always false, so the holder's hasData depends only on the shared part.
        return false;
    }
}
