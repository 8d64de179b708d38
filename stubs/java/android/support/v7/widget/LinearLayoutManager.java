/*
 * Stand-in for android.support.v7.widget.LinearLayoutManager (recyclerview-v7, not served by any
 * registry): lays the adapter's items out as a vertical list, one bound view holder per item.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Vertical list layout for a RecyclerView.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    @Override
    void fill(RecyclerView recyclerView) {
        recyclerView.removeAllViews();
        int count = recyclerView.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            recyclerView.addView(recyclerView.createBoundViewHolder(i).itemView);
        }
    }

    @Override
    int measureChildren(RecyclerView recyclerView, int widthMeasureSpec) {
        int horizontalPadding = recyclerView.getPaddingLeft() + recyclerView.getPaddingRight();
        int height = 0;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec,
                    horizontalPadding + lp.leftMargin + lp.rightMargin, lp.width);
            // Items are as tall as they want to be; the list scrolls when they do not fit.
            int childHeightSpec = lp.height >= 0
                    ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, childHeightSpec);
            height += lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
        }
        return height;
    }

    @Override
    void layoutChildren(RecyclerView recyclerView) {
        int top = recyclerView.getPaddingTop();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            int left = recyclerView.getPaddingLeft() + lp.leftMargin;
            top += lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight() + lp.bottomMargin;
        }
    }
}
