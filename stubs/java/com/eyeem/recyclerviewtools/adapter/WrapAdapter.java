/*
 * Stand-in for com.eyeem.recyclerviewtools.adapter.WrapAdapter (eyeem recyclerviewtools, not
 * served by any registry): wraps a RecyclerView.Adapter, passes its data changes on and reports
 * item clicks. The project adds no headers or footers, so this stand-in has none.
 */
package com.eyeem.recyclerviewtools.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.eyeem.recyclerviewtools.OnItemClickListener;

/**
 * An adapter showing the wrapped adapter's items, with an item click listener.
 */
public class WrapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RecyclerView.Adapter mWrapped;
    private RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    public WrapAdapter(RecyclerView.Adapter wrapped) {
        mWrapped = wrapped;
        mWrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // Only whole-set changes are passed on; item range notices from the wrapped adapter
            // reach no one, whereas eyeem's WrapAdapter forwards them.
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    public void setOnItemClickListener(RecyclerView recyclerView, OnItemClickListener listener) {
        mRecyclerView = recyclerView;
        mOnItemClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mWrapped.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        mWrapped.onBindViewHolder(holder, position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(mRecyclerView, view, position, mWrapped.getItemId(position), holder);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mWrapped.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mWrapped.getItemViewType(position);
    }
}
