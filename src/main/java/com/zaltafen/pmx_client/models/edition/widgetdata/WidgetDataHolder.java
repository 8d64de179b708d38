package com.zaltafen.pmx_client.models.edition.widgetdata;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;

/**
 * The "data" object of a widget: {"shared": {...}, "specific": {...}}. Stored in the
 * {@value DB_TABLE_NAME} table under the id of its widget; the two parts are foreign rows keyed by
 * the same widget id.
 */
@DatabaseTable(tableName = WidgetDataHolder.DB_TABLE_NAME)
public class WidgetDataHolder {

    public static final String DB_TABLE_NAME = "widget_data_holders";
    public static final String DB_COLUMN_WIDGET_ID = "widget_id";
    public static final String DB_COLUMN_SHARED_DATA_ID = "shared_data_id";
    public static final String DB_COLUMN_SPECIFIC_DATA_ID = "specific_data_id";

    /**
     * Not in the JSON; set to the widget's id before saving.
     */
    @DatabaseField(columnName = DB_COLUMN_WIDGET_ID, id = true)
    public long mWidgetId;

    /**
     * The column holds the shared part's key, its mWidgetId. foreignAutoRefresh loads the whole
     * row whenever the holder is read; without it only that key would be set.
     */
    @DatabaseField(columnName = DB_COLUMN_SHARED_DATA_ID, foreign = true, foreignAutoRefresh = true)
    @SerializedName("shared")
    private SharedWidgetData mSharedData;

    @DatabaseField(columnName = DB_COLUMN_SPECIFIC_DATA_ID, foreign = true, foreignAutoRefresh = true)
    @SerializedName("specific")
    private SpecificWidgetData mSpecificData;

    public SharedWidgetData getSharedData() throws DataNotInJsonException {
        // Null when the JSON had no "shared" object; the getter throws rather than return null.
        if (mSharedData == null) {
            throw new DataNotInJsonException("shared");
        }
        return mSharedData;
    }

    public SpecificWidgetData getSpecificData() throws DataNotInJsonException {
        if (mSpecificData == null) {
            throw new DataNotInJsonException("specific");
        }
        return mSpecificData;
    }

    /**
     * True when at least one of the two parts carries data.
     */
    public boolean hasData() {
        // The null checks cover parts missing from the JSON, which would otherwise throw from the
        // getters above.
        return (mSharedData != null && mSharedData.hasData())
                || (mSpecificData != null && mSpecificData.hasData());
    }
}
