/*
 * Draws a tinted line below each visible RecyclerView child, plus one more at the top edge of the
 * list, each spanning the width inside the parent's left and right padding.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.UiUtils;

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable mDivider;

    public SimpleDividerItemDecoration(Context context, @ColorRes int colorRes) {
        mDivider = context.getResources().getDrawable(R.drawable.line_divider);
        // The divider drawable is tinted with the color resolved from the given resource.
        UiUtils.setColor(mDivider, context.getResources().getColor(colorRes));
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The line starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height; a child ending at 200 with margin 8 and a 2-pixel drawable gets a
            // line from 208 to 210.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);

            // Whichever child is at index 0 also gets a line from y = 0 to the divider height,
            // even when the list is scrolled; since this runs in onDrawOver, the lines paint over
            // the child content.
            if (i == 0) {
                mDivider.setBounds(left, 0, right, bottom - top);
                mDivider.draw(c);
            }
        }
    }
}
