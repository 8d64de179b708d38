/*
 * Holds an item list and an edit mode flag; switching the mode rebinds the views while the base
 * class holds back image updates.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.widget.AdapterView;

import java.util.List;

public abstract class BaseEditableImageAdapter<Item> extends BaseImageAdapter {

    private boolean mIsInEditMode;
    /**
     * Read by getItem here; subclasses that override getItem may keep their own list instead.
     */
    private List<Item> mItems;

    protected BaseEditableImageAdapter(AdapterView adapterView, List<Item> items) {
        super(adapterView);
        mItems = items;
    }

    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    public void enableEditMode() {
        mIsInEditMode = true;
        // Rebinds the rows so they can reflect the new mode without reloading images.
        updateViewsExceptImages();
    }

    public void disableEditMode() {
        mIsInEditMode = false;
        updateViewsExceptImages();
    }

    public boolean isInEditMode() {
        return mIsInEditMode;
    }

    public void disableEditModeIfNeeded() {
        if (mIsInEditMode) {
            disableEditMode();
        }
    }
}
