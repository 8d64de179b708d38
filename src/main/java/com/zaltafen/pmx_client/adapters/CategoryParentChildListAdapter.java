/*
 * Builds the rows of a category tree for a left-side menu on top of ParentChildListAdapter.
 * getView only inflates or recycles a row and stores its holder in mHolder, which getViewHolder
 * hands back. setUpParentItemLayout and setUpChildItemLayout style whatever mHolder holds, so
 * getView must have run for the same row first. The parent at position 0 shows the left icon in
 * the unselected colour, the last parent past 0 is highlighted in the selected colour, and child
 * rows use their own colour with the icon hidden. The selection hooks recolour rows but never the
 * one at position 0.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.ParentChildListAdapter;
import com.zaltafen.pmx_client.models.TreeNode;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.views.IconView;

public class CategoryParentChildListAdapter extends ParentChildListAdapter<Category> {

    private LayoutInflater mInflater;
    private CategoriesViewHolder mHolder;

    public CategoryParentChildListAdapter(Context context, int resource,
            TreeNode<Category> rootNode) {
        super(context, resource, rootNode);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    protected View getView(int position, View convertView) {

        View result = null;
        if (convertView == null) {
            result = inflateViewAndInitHolder();
        } else {
            result = convertView;
            mHolder = (CategoriesViewHolder) result.getTag();
        }
        return result;

    }

    private View inflateViewAndInitHolder() {

        View view = null;
        view = mInflater.inflate(R.layout.categories_list_item, null, false);
        mHolder = new CategoriesViewHolder();
        mHolder.mTextView = (TextView) view.findViewById(R.id.list_item_categories_text_view);
        mHolder.mLeftIconView = (IconView) view.findViewById(R.id.list_item_categories_left_icon_view);
        view.setTag(mHolder);
        return view;

    }

    private class CategoriesViewHolder extends BaseViewHolder {
        public TextView mTextView;
        public IconView mLeftIconView;
    }

    @Override
    protected BaseViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    protected void handleListItemSelected(BaseViewHolder holder, int position) {

        if (holder instanceof CategoriesViewHolder) {
            // Position 0 keeps its unselected colour on selection, matching how
            // setUpParentItemLayout paints it.
            if (position > 0) {
                int color = getContext().getResources().getColor(
                        R.color.kiosk_left_menu_parent_item_selected_text);
                CategoriesViewHolder children = (CategoriesViewHolder) holder;
                children.mTextView.setTextColor(color);
                children.mLeftIconView.setTextColor(color);
            }
        }

    }

    @Override
    protected void handleParentItemUnselected(BaseViewHolder holder, int position) {

        if (holder instanceof CategoriesViewHolder) {
            // Same rule as on selection: the row at position 0 is left as it is.
            if (position > 0) {
                int color = getContext().getResources().getColor(
                        R.color.kiosk_left_menu_parent_item_unselected_text);
                CategoriesViewHolder children = (CategoriesViewHolder) holder;
                children.mTextView.setTextColor(color);
                children.mLeftIconView.setTextColor(color);
            }
        }

    }

    @Override
    protected void setUpParentItemLayout(int position, Category category) {

        super.setUpParentItemLayout(position, category);
        setText(category.mName, getParentTextColorId(position));
        setIconVisibilities(position);
        setLeftIconColorOfParentItem(position);

    }

    private int getParentTextColorId(int position) {

        int result;
        // With parents at 0, 1 and 2, where 2 is last, only 2 gets the selected colour; a lone
        // parent at 0 is last but stays unselected because of the position check.
        if (isLastParentItem(position) && position > 0) {
            result = R.color.kiosk_left_menu_parent_item_selected_text;
        } else {
            result = R.color.kiosk_left_menu_parent_item_unselected_text;
        }
        return result;

    }

    private void setText(String text, int colorId) {

        mHolder.mTextView.setText(text);
        mHolder.mTextView.setTextColor(getContext().getResources().getColor(colorId));

    }

    private void setIconVisibilities(int position) {

        // INVISIBLE rather than GONE keeps the icon's space in the row layout.
        int visibility = View.INVISIBLE;
        if (position == 0) {
            visibility = View.VISIBLE;
        }
        mHolder.mLeftIconView.setVisibility(visibility);

    }

    private void setLeftIconColorOfParentItem(int position) {

        // The icon takes the same colour as the parent's text, chosen by the same position rule.
        mHolder.mLeftIconView.setTextColor(getContext().getResources().getColor(
                getParentTextColorId(position)));

    }

    @Override
    protected void setUpChildItemLayout(int position, Category category) {

        super.setUpChildItemLayout(position, category);
        setText(category.mName, R.color.kiosk_left_menu_child_item_text);
        hideIconViews();

    }

    private void hideIconViews() {

        // A recycled row that was the parent at position 0 may still have a visible icon, so child
        // rows reset it on every bind.
        mHolder.mLeftIconView.setVisibility(View.INVISIBLE);

    }

}
