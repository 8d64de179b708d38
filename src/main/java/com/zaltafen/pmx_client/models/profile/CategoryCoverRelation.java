/*
 * Join row linking a cover to a category within one category selection, stored by ORMLite in its
 * own table.
 */
package com.zaltafen.pmx_client.models.profile;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.interfaces.HasId;

@DatabaseTable(tableName = CategoryCoverRelation.DB_TABLE_NAME)
public class CategoryCoverRelation implements HasId<Long> {
    public static final String DB_TABLE_NAME = "category_cover_relations_v2";

    public static final String DB_COLUMN_CATEGORY_ID = "category_id";
    public static final String DB_COLUMN_COVER_ID = "cover_id";
    public static final String DB_COLUMN_CATEGORY_SELECTION_ID = "category_selection_id";
    public static final String DB_COLUMN_ID_STRING = "id_string";

    @DatabaseField(columnName = DB_COLUMN_CATEGORY_SELECTION_ID)
    public long mCategorySelectionId;

    @DatabaseField(columnName = DB_COLUMN_CATEGORY_ID)
    public long mCategoryId;

    @DatabaseField(columnName = DB_COLUMN_COVER_ID)
    public long mCoverId;

    /**
     * The real primary key: a string built from all three ids, so a cover can be linked once per
     * category per selection.
     */
    @DatabaseField(columnName = DB_COLUMN_ID_STRING, id = true)
    private String mIdString;

    public CategoryCoverRelation() {
    }

    public CategoryCoverRelation(long categorySelectionId, long categoryId, long coverId) {
        // For example selection 3, category 7 and cover 42 give the key "3_7_42".
        mIdString = categorySelectionId + "_" + categoryId + "_" + coverId;
        mCategorySelectionId = categorySelectionId;
        mCategoryId = categoryId;
        mCoverId = coverId;
    }

    /**
     * Returns 0 for every row; use getIdString for the stored key.
     */
    @Override
    public Long getId() {
        return 0L;
    }

    public String getIdString() {
        return mIdString;
    }
}
