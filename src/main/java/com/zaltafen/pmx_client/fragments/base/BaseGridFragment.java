/*
 * Inflates a layout chosen by the subclass constructor, finds a GridView in it by id and registers
 * this fragment as the grid's click and long-click listener, leaving the handling of those clicks
 * to subclasses.
 */
package com.zaltafen.pmx_client.fragments.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

public abstract class BaseGridFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    protected GridView mGridView;

    private int mLayoutResId;
    private int mGridViewResId;

    public BaseGridFragment(int layoutResId, int gridViewResId) {
        mLayoutResId = layoutResId;
        mGridViewResId = gridViewResId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(mLayoutResId, container, false);

        if (root != null) {
            initViews(root);
        }

        return root;
    }

    /**
     * Subclasses can override this to set up more views; calling super keeps the grid wired.
     */
    protected void initViews(View root) {
        initGridView(root);
    }

    protected void initGridView(View root) {
        // The id must name a GridView in the inflated layout, otherwise the cast or the listener
        // calls fail.
        mGridView = (GridView) root.findViewById(mGridViewResId);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
    }
}
