/*
 * Turns grid clicks into item callbacks that depend on whether the subclass's adapter is in edit
 * mode, and a long click toggles that mode. Each entry point fetches the adapter again through
 * getGridAdapter before using it, so the field only holds a working copy. Switching mode updates
 * the adapter first and then posts an enable or disable event on the shared event bus, so other
 * listeners can follow the change.
 */
package com.zaltafen.pmx_client.fragments.base;

import android.view.View;
import android.widget.AdapterView;

import com.zaltafen.pmx_client.adapters.base.BaseEditableImageAdapter;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.DisableEditModeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EnableEditModeEvent;

public abstract class BaseEditableGridFragment<Item> extends BaseGridFragment {
    private BaseEditableImageAdapter<Item> mGridAdapter;

    public abstract BaseEditableImageAdapter<Item> getGridAdapter();

    public abstract void onItemClick(View view, Item item);

    public abstract void onItemClickInEditMode(View view, Item item);

    public BaseEditableGridFragment(int layoutResId, int gridViewResId) {
        super(layoutResId, gridViewResId);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Refreshed here because the private helpers below read the field directly instead of
        // calling getGridAdapter.
        mGridAdapter = getGridAdapter();
        handleClickOnItem(view, position);
    }

    private void handleClickOnItem(View view, int position) {
        handleClickRegardingDeleteMode(view, mGridAdapter.getItem(position));
    }

    private void handleClickRegardingDeleteMode(View view, Item item) {
        // Edit mode decides which abstract callback receives the item, and only one of the two is
        // called per click.
        if (mGridAdapter.isInEditMode()) {
            onItemClickInEditMode(view, item);
        } else {
            onItemClick(view, item);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        toggleEditMode();
        // Returning true marks the long click as consumed.
        return true;
    }

    public void toggleEditMode() {
        mGridAdapter = getGridAdapter();

        if (mGridAdapter.isInEditMode()) {
            disableEditMode();
        } else {
            enableEditMode();
        }
    }

    public void disableEditMode() {
        mGridAdapter = getGridAdapter();

        if (mGridAdapter != null) {
            mGridAdapter.disableEditMode();
            EventBusProvider.getInstance().post(new DisableEditModeEvent());
        }
    }

    public void enableEditMode() {
        mGridAdapter = getGridAdapter();

        if (mGridAdapter != null) {
            mGridAdapter.enableEditMode();
            EventBusProvider.getInstance().post(new EnableEditModeEvent());
        }
    }
}
