/*
 * Lists sections by name in a RecyclerView and shows a check icon on the one whose id matches the
 * current section id kept in preferences. The list starts empty, so the adapter can be attached
 * before any data arrives; setItems swaps in a new list and redraws everything.
 */
package com.zaltafen.pmx_client.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.Section;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class SectionsRecyclerAdapter extends RecyclerView.Adapter<SectionsRecyclerAdapter.ViewHolder> {

    private List<Section> mItems;

    public SectionsRecyclerAdapter() {
        mItems = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_sections, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Section item = getItem(position);
        holder.mName.setText(item.mName);
        // The stored id is read on every bind, so moving the mark to another section needs a
        // rebind. TextUtils.equals counts two nulls as equal, so a null item id shows the mark
        // when no current id is stored.
        holder.mCheckMark.setVisibility(
                TextUtils.equals(PreferencesHelper.getCurrentSectionId(), item.mId)
                        ? View.VISIBLE : View.GONE
        );
    }

    public Section getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setItems(List<Section> items) {
        // The list is kept by reference, not copied.
        this.mItems = items;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mName;
        private View mCheckMark;

        public ViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.recycler_item_sections_name);
            mCheckMark = itemView.findViewById(R.id.recycler_item_sections_checkmark_icon);
        }
    }

}
