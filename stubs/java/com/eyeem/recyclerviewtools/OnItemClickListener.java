/*
 * Stand-in for com.eyeem.recyclerviewtools.OnItemClickListener (eyeem recyclerviewtools, not
 * served by any registry).
 */
package com.eyeem.recyclerviewtools;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Told which item of a RecyclerView was clicked; position indexes the wrapped adapter.
 */
public interface OnItemClickListener {
    void onItemClick(RecyclerView parent, View view, int position, long id, RecyclerView.ViewHolder holder);
}
