/*
 * A RelativeLayout used as a list row that switches its background between a selected drawable, an
 * unselected drawable and a parent-unselected color. All three values are read from styled XML
 * attributes when the view is constructed. Selecting the row or marking it parent-unselected
 * changes the background first and then notifies an optional SelectionListener. Plain unselection
 * changes only the background and notifies nothing.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zaltafen.pmx_client.R;

/**
 * This is a wrapper view intended to be used in categories list.
 * It contains of two main parts, the parent categories item and category children items
 *
 */
public class ParentChildListItemLayout extends RelativeLayout {

    /**
     * Each field stays 0 when its attribute is missing from the layout XML, because the loop below
     * visits only attributes that are actually set; setBackgroundResource then receives 0, which
     * removes the background.
     */
    private int mColorParentItemUnselected;
    private int mListItemUnselectedBackground;
    private int mListItemSelectedBackground;

    private SelectionListener mSelectionListener;

    public interface SelectionListener {
        void onListItemSelected();
        void onParentItemUnselected();
    }

    public ParentChildListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public void setSelectionListener(SelectionListener listener) {
        mSelectionListener = listener;
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,R.styleable.ParentChildListItemLayout);
        int count = typedArray.getIndexCount();
        // getIndex maps each position to the attribute actually present, so the order of
        // attributes in the XML does not matter.
        for (int i=0; i<count; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case R.styleable.ParentChildListItemLayout_colorParentItemUnselected:
                    mColorParentItemUnselected = typedArray.getColor(i,
                            getResources().getColor(R.color.kiosk_left_menu_parent_item_unselected));
                    break;
                case R.styleable.ParentChildListItemLayout_listItemSelectedBackground:
                    mListItemSelectedBackground = typedArray.getResourceId(i,
                            R.drawable.categories_child_list_item_background_selected_selector);
                    break;
                case R.styleable.ParentChildListItemLayout_listItemUnselectedBackground:
                    mListItemUnselectedBackground = typedArray.getResourceId(i,
                            R.drawable.categories_child_list_item_background_unselected_selector);
                    break;
            }
        }
        // Returns the TypedArray to the framework; it must not be read after this call.
        typedArray.recycle();
    }

    public void setListItemSelected() {
        // The background changes before the listener runs, so the listener sees the row already in
        // its new state.
        setBackgroundResource(mListItemSelectedBackground);
        invokeListItemSelected();
    }

    private void invokeListItemSelected() {
        if (mSelectionListener != null) {
            mSelectionListener.onListItemSelected();
        }
    }

    public void setListItemUnselected() {
        // Unlike the other two setters, this one fires no listener callback.
        setBackgroundResource(mListItemUnselectedBackground);
    }

    public void setParentItemUnselected() {
        setBackgroundColor(mColorParentItemUnselected);
        invokeParentItemUnselected();
    }

    private void invokeParentItemUnselected() {
        if (mSelectionListener != null) {
            mSelectionListener.onParentItemUnselected();
        }
    }
}
