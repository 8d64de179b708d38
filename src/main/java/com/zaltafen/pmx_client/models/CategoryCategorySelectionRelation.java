/*
 * A join-table row that links one Category to one CategorySelection. Several rows that share the
 * same selection let a selection contain many categories, and a category can appear in many
 * selections.
 */
package com.zaltafen.pmx_client.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategorySelection;

/**
 * Links a category to a category selection, so that a selection can contain multiple categories.
 */

@DatabaseTable(tableName = CategoryCategorySelectionRelation.DB_TABLE_NAME)
public class CategoryCategorySelectionRelation {
    
    public static final String DB_TABLE_NAME = "category_category_selection_relations";
    
    public static final String DB_COLUMN_INTERNAL_ID = "internal_id";
    public static final String DB_COLUMN_CATEGORY_SELECTION_ID = "category_selection_id";
    public static final String DB_COLUMN_CATEGORY_ID = "category_id";
    
    /**
     * The database assigns this id on insert, so the two-argument constructor leaves it unset.
     */
    @DatabaseField(columnName = DB_COLUMN_INTERNAL_ID, generatedId = true)
    private int mInternalId;

    /**
     * With foreign = true, only the referenced object's id is stored in this column. Without
     * foreignAutoRefresh, a loaded reference has only its id filled in.
     */
    @DatabaseField(columnName = DB_COLUMN_CATEGORY_SELECTION_ID, foreign = true)
    private CategorySelection mCategorySelection;

    @DatabaseField(columnName = DB_COLUMN_CATEGORY_ID, foreign = true)
    private Category mCategory;

    public CategoryCategorySelectionRelation() {
        // ormlite needs a no-arg constructor
    }

    public CategoryCategorySelectionRelation(Category category, CategorySelection categorySelection) {
        mCategory = category;
        mCategorySelection = categorySelection;
    }

}
