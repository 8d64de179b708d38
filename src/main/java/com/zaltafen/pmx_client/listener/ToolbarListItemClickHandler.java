/*
 * Sends list item clicks and long clicks to the listener method for the adapter type that was set
 * last.
 */
package com.zaltafen.pmx_client.listener;

import android.view.View;
import android.widget.AdapterView;

import com.zaltafen.pmx_client.enums.ToolbarAdapterType;

public class ToolbarListItemClickHandler implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private OnToolbarListItemClickListener mOnClickListener;
    private OnToolbarListItemLongClickListener mOnLongClickListener;

    private ToolbarAdapterType mType;

    public ToolbarListItemClickHandler(
            OnToolbarListItemClickListener onClickListener,
            OnToolbarListItemLongClickListener onLongClickListener) {

        mOnClickListener = onClickListener;
        mOnLongClickListener = onLongClickListener;
    }

    public void setAdapterType(ToolbarAdapterType type) {
        mType = type;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // setAdapterType must be called before the first click, since a switch on a null enum
        // throws NullPointerException; the listeners are used without null checks.
        switch (mType) {
            case SEARCH:
                mOnClickListener.onClickSearchItem(parent, view, position, id);
                break;
            case IMAGE:
                mOnClickListener.onClickImageItem(parent, view, position, id);
                break;
            case BOOKMARK:
                mOnClickListener.onClickBookmarkItem(parent, view, position, id);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long click is consumed for the three known types; only a type outside them falls
        // through and returns false.
        switch (mType) {
            case SEARCH:
                mOnLongClickListener.onLongClickSearchItem(parent, view, position, id);
                return true;
            case IMAGE:
                mOnLongClickListener.onLongClickImageItem(parent, view, position, id);
                return true;
            case BOOKMARK:
                mOnLongClickListener.onLongClickBookmarkItem(parent, view, position, id);
                return true;
        }
        // default
        return false;
    }

    public interface OnToolbarListItemClickListener {

        void onClickSearchItem(AdapterView<?> parent, View view, int position, long id);

        void onClickImageItem(AdapterView<?> parent, View view, int position, long id);

        void onClickBookmarkItem(AdapterView<?> parent, View view, int position, long id);
    }

    public interface OnToolbarListItemLongClickListener {

        void onLongClickSearchItem(AdapterView<?> parent, View view, int position, long id);

        void onLongClickImageItem(AdapterView<?> parent, View view, int position, long id);

        void onLongClickBookmarkItem(AdapterView<?> parent, View view, int position, long id);
    }
}
