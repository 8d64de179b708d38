/*
 * An event that holds one CategorySelection in a final field, assigned once in the constructor.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.profile.CategorySelection;

public class CategoryClickEvent {

    public final CategorySelection mCategorySelection;

    public CategoryClickEvent(CategorySelection categorySelection) {
        mCategorySelection = categorySelection;
    }
}
