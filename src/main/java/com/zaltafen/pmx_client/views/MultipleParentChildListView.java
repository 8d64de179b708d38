/*
 * Stacks one ListView per added parent/child adapter into this vertical layout, with a 1dp divider
 * view between lists, and keeps the selected tree node of each list at the same index in a
 * parallel list. Once laid out, it adds a sticky header and a sticky footer to the outer
 * RelativeLayout. These show the title of the selected node of a list whose top has scrolled above
 * the outer layout, or that sits near the screen bottom. A view-tree scroll listener moves the
 * tracked list indices, toggles visibility and translates the sticky views. Tapping a sticky view
 * smooth-scrolls the outer ScrollView to its list. The outer layout must be set before the first
 * adapter is laid out, because the sticky views are added to it then, and open/close animate this
 * view's height between zero and the height captured by close.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.ListItemAnimationAdapter;
import com.zaltafen.pmx_client.adapters.base.ParentChildListAdapter;
import com.zaltafen.pmx_client.listener.AnimatorListener;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.ParentChildItemClickHandler;
import com.zaltafen.pmx_client.models.AbstractNodeData;
import com.zaltafen.pmx_client.models.TreeNode;
import com.zaltafen.pmx_client.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Child view indices do not match list indices, because a divider view sits before every list
 * except the first.
 */
public class MultipleParentChildListView<DataObject extends AbstractNodeData> extends LinearLayout {

    /**
     * Milliseconds passed to setDuration for both the open and the close height animations.
     */
    public static final int TOGGLE_HEIGHT_ANIMATION_DURATION = 500;
    /**
     * Subtracted from the row threshold in the off-bottom test; at zero the threshold is exactly
     * the computed row count.
     */
    public static final int STICKY_FOOTER_OFFSET = 0;

    /**
     * Fired at the end of the open and close animations, and only if a listener was set.
     */
    public interface OnOpenedClosedListener {
        void onOpened();
        void onClosed();
    }

    private OnOpenedClosedListener mOnOpenedClosedListener;

    private Context mContext;
    /**
     * Used to turn 1dp into pixels for the list dividers and the divider views.
     */
    private float mDensity;
    /**
     * Kept parallel to mSelectedNodes: the list at index i has tag i, and its current selection is
     * mSelectedNodes.get(i).
     */
    private List<ListView> mListViews;
    /**
     * Starts with each adapter's root node and is replaced at the same index when an item in that
     * list is clicked.
     */
    private List<TreeNode<DataObject>> mSelectedNodes;
    /**
     * The footer and header are inflated row views that live in the outer layout, not in this
     * view; they stay null until the first layout pass after an adapter is added.
     */
    private View mStickyFooter;
    private View mStickyHeader;
    private RelativeLayout mOuterLayout;
    private ScrollView mOuterScrollView;
    /**
     * Pixel height of one row, used as the unit for all sticky geometry: item height plus padding
     * on both sides, rounded up, e.g. 48 + 2 * 8 = 64.
     */
    private double mListItemHeight;

    /**
     * Screen y and height of this view as stored at the end of the previous scroll callback;
     * isScrollingDown compares against them, and setStickyFooterHeight reads mY.
     */
    private int mY;
    private int mCurrentHeight;

    /**
     * Used as the bottom edge of the visible area in every footer calculation.
     */
    private int mScreenHeight;
    /**
     * Screen y of the outer layout's top, measured once that layout is prepared; it is zero until
     * then.
     */
    private int mOuterLayoutTopY;
    /**
     * Set only by close(); before any close it is zero, so open() animates from 0 to 0.
     */
    private int mExpandedHeight;

    /**
     * The sticky footer tracks list 1 by default and the header tracks list 0; clear() restores
     * both values.
     */
    private int mOffBottomScreenListIndex = 1;
    private int mOffTopScreenListIndex = 0;

    public MultipleParentChildListView(final Context context) {
        super(context);
        init(context);
    }

    public MultipleParentChildListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Caches the values that never change afterwards: the context, density, screen height and row
     * height.
     */
    private void init(Context context) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        mContext = context;
        mDensity = metrics.density;
        mListViews = new ArrayList<>();
        mSelectedNodes = new ArrayList<>();
        mScreenHeight = metrics.heightPixels;
        mListItemHeight = Math.ceil(
                resources.getDimension(R.dimen.category_list_item_height) +
                        resources.getDimension(R.dimen.icon_button_padding) * 2);

        setOrientation(LinearLayout.VERTICAL);
    }

    public void setOnOpenedClosedListener(OnOpenedClosedListener onOpenedClosedListener) {
        mOnOpenedClosedListener = onOpenedClosedListener;
    }

    /**
     * Besides keeping the layout, waits for it to be laid out and records its on-screen top for
     * the header geometry.
     */
    public void setOuterLayout(RelativeLayout outerLayout) {
        mOuterLayout = outerLayout;
        UiUtils.waitForLayoutPrepared(outerLayout, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View view) {
                mOuterLayoutTopY = UiUtils.getLocationOnScreen(view)[1];
            }
        });
    }

    public void setOuterScrollView(ScrollView outerScrollView) {
        mOuterScrollView = outerScrollView;
    }

    /**
     * Wraps the adapter in an animation adapter and a click handler that starts at the root node,
     * and sizes the list to the root's current item count. The list is appended to mListViews
     * before addDividerIfNeeded, so the size check adds a divider only from the second list on.
     * That divider is added before the list view, so it sits above it.
     */
    public void addAdapter(ParentChildListAdapter<DataObject> adapter, ParentChildItemClickHandler.OnItemClickListener<DataObject> onItemClickListener) {
        TreeNode<DataObject> selectedNode = adapter.getRootNode();
        ListView listView = new ListView(mContext);
        ListItemAnimationAdapter animationAdapter = new ListItemAnimationAdapter(adapter, listView);
        ParentChildItemClickHandler<DataObject> clickHandler =
                new ParentChildItemClickHandler<>(animationAdapter, mListItemHeight, selectedNode);

        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.kiosk_grid_background)));
        listView.setDividerHeight((int) (1.0F * mDensity));
        // The tag is read back in handleItemClicked to find this list's slot in mSelectedNodes.
        listView.setTag(mListViews.size());
        listView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                clickHandler.calcListViewItemsHeight(selectedNode.getCurrentItemsCount())));

        animationAdapter.setOnItemClickListener(clickHandler);
        mListViews.add(listView);
        mSelectedNodes.add(selectedNode);
        addDividerIfNeeded();
        setOnItemClickListener(clickHandler, onItemClickListener);
        // Every call registers another layout wait; the null checks in the sticky handlers keep
        // each sticky view from being added twice.
        handleAddStickyItemsAfterLayoutPrepared();
        addView(listView);
    }

    private void addDividerIfNeeded() {
        if (mListViews.size() > 1) {
            addView(createDividerView());
        }
    }

    private View createDividerView() {
        View divider = new View(mContext);
        divider.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (1.0F * mDensity)));
        divider.setBackgroundColor(getResources().getColor(R.color.kiosk_grid_background));
        return divider;
    }

    /**
     * Internal bookkeeping runs at once on each click, while the caller's listener is called 300
     * ms later.
     */
    private void setOnItemClickListener(ParentChildItemClickHandler<DataObject> clickHandler, final ParentChildItemClickHandler.OnItemClickListener<DataObject> onItemClickListener) {
        clickHandler.setOnItemClickListener(new ParentChildItemClickHandler.OnItemClickListener<DataObject>() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final TreeNode<DataObject> clickedNode) {
                handleItemClicked(parent, clickedNode);
                invokeOnItemClickListenerWithDelay(onItemClickListener, parent, view, position, clickedNode);
            }
        });
    }

    /**
     * new Handler() binds to the calling thread's looper, so the delayed listener call runs on
     * that thread.
     */
    private void invokeOnItemClickListenerWithDelay(final ParentChildItemClickHandler.OnItemClickListener<DataObject> onItemClickListener, final AdapterView<?> parent, final View view, final int clickedPosition, final TreeNode<DataObject> clickedNode) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                invokeOnItemClickListener(onItemClickListener, parent, view, clickedPosition, clickedNode);
            }
        }, 300L);
    }

    private void invokeOnItemClickListener(ParentChildItemClickHandler.OnItemClickListener<DataObject> onItemClickListener, AdapterView<?> parent, View view, int position, TreeNode<DataObject> clickedNode) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(parent, view, position, clickedNode);
        }
    }

    /**
     * Removing and then inserting at the same index keeps the size and order of mSelectedNodes. If
     * the tapped list is the last one, the footer text changes; if it is the list the header
     * tracks, the header text changes. With three lists, a tap in list 2 updates the footer.
     */
    private void handleItemClicked(AdapterView<?> parent, TreeNode<DataObject> clickedNode) {
        final int tappedIndex = (Integer) parent.getTag();

        mSelectedNodes.remove(tappedIndex);
        mSelectedNodes.add(tappedIndex, clickedNode);

        if (tappedIndex == mListViews.size() - 1) {
            updateStickyItemLayoutIfAllowed(mStickyFooter, clickedNode);
        }
        if (tappedIndex == mOffTopScreenListIndex) {
            updateStickyItemLayoutIfAllowed(mStickyHeader, clickedNode);
        }
    }

    private void updateStickyItemLayoutIfAllowed(View stickyItem, TreeNode<DataObject> clickedNode) {
        if (stickyItem != null) {
            updateStickyItemLayout(stickyItem, clickedNode);
        }
    }

    /**
     * Expects the sticky view to hold the categories text view, and sets it to the node's title.
     */
    private void updateStickyItemLayout(View stickyItem, TreeNode<DataObject> clickedNode) {
        TextView listItemTextView = (TextView) stickyItem.findViewById(R.id.list_item_categories_text_view);
        listItemTextView.setText(clickedNode.getData().getTitle());
    }

    /**
     * Deferred until this view is laid out, so the screen positions read by the index searches are
     * valid.
     */
    private void handleAddStickyItemsAfterLayoutPrepared() {
        UiUtils.waitForLayoutPrepared(this, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View view) {
                handleAddStickyHeaderIfNeeded();
                handleAddStickyFooterIfNeeded();
            }
        });
    }

    /**
     * The header needs at least one selection, while the footer below needs at least two lists.
     */
    private void handleAddStickyHeaderIfNeeded() {
        if (mStickyHeader == null && !mSelectedNodes.isEmpty()) {
            handleAddStickyHeader();
        }
    }

    private void handleAddStickyHeader() {
        initOffTopScreenListIndex();
        addStickyHeader();
    }

    private void addStickyHeader() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // The initial title comes from the list chosen by initOffTopScreenListIndex.
        mStickyHeader = createStickyItem(mSelectedNodes.get(mOffTopScreenListIndex).getData().getTitle());
        mStickyHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ListView offTopScreenListView = mListViews.get(mOffTopScreenListIndex);

                // Scrolls by the list's screen top minus the outer layout's top, which brings the
                // top of that list to the outer layout's top edge.
                mOuterScrollView.smoothScrollBy(0, UiUtils.getLocationOnScreen(offTopScreenListView)[1] - mOuterLayoutTopY);
            }
        });

        mOuterLayout.addView(mStickyHeader, layoutParams);
    }

    /**
     * Inflates the same row layout the lists use, marks it selected and hides it until the scroll
     * logic shows it.
     */
    private View createStickyItem(String title) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View listItem = layoutInflater.inflate(R.layout.categories_list_item, null);
        ParentChildListItemLayout listItemContainerLayout = (ParentChildListItemLayout) listItem.findViewById(R.id.category_menu_item_container_layout);
        TextView listItemTextView = (TextView) listItem.findViewById(R.id.list_item_categories_text_view);

        listItem.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        listItemContainerLayout.setListItemSelected();
        listItemTextView.setText(title);
        listItem.setVisibility(GONE);

        return listItem;
    }

    /**
     * Picks the first list that is off the top and whose selection has a parent; if there is none,
     * the index keeps its current value.
     */
    private void initOffTopScreenListIndex() {
        for (int i = 0; i < mListViews.size(); i++) {
            if (isListViewTopOutOfScreenAtTop(i) && mSelectedNodes.get(i).hasParent()) {
                mOffTopScreenListIndex = i;
                break;
            }
        }
    }

    /**
     * A list counts as off the top when its screen y lies more than parentCount rows above the
     * outer top; with row 64, outer top 100 and two parents, the threshold is 100 - 128 = -28, so
     * a list at -40 qualifies.
     */
    private boolean isListViewTopOutOfScreenAtTop(int listViewIndex) {
        return mListViews.size() > 0 &&
                UiUtils.getLocationOnScreen(mListViews.get(listViewIndex))[1] < mOuterLayoutTopY - mListItemHeight * mSelectedNodes.get(listViewIndex).getParentNodesSize();
    }

    private void handleAddStickyFooterIfNeeded() {
        if (mListViews.size() > 1 && mStickyFooter == null) {
            handleAddStickyFooter();
        }
    }

    private void handleAddStickyFooter() {
        initOffBottomScreenListIndex();
        addStickyFooter();
        addOnScrollChangedListener();
    }

    /**
     * Mirrors the header search: the first list near the bottom whose selection has a parent,
     * otherwise unchanged.
     */
    private void initOffBottomScreenListIndex() {
        for (int i = 0; i < mListViews.size(); i++) {
            if (isListViewOutOfScreenAtBottom(i) && mSelectedNodes.get(i).hasParent()) {
                mOffBottomScreenListIndex = i;
                break;
            }
        }
    }

    /**
     * An index past the end is clamped to the last list, and a negative index returns false. The
     * list counts when the room left below its top is at most (parents + 1) rows: with screen
     * 1920, row 64 and one parent, any top at 1792 or lower qualifies.
     */
    private boolean isListViewOutOfScreenAtBottom(int listViewIndex) {
        int listCount = mListViews.size();

        if (listViewIndex > listCount - 1) {
            listViewIndex = listCount - 1;
        }

        return listViewIndex >= 0 && listCount > 0 &&
                mScreenHeight - UiUtils.getLocationOnScreen(mListViews.get(listViewIndex))[1] <= mListItemHeight * (mSelectedNodes.get(listViewIndex).getParentNodesSize() + 1) - STICKY_FOOTER_OFFSET;
    }

    /**
     * Pinned to the bottom of the outer layout; addAdapter only reaches this with two or more
     * lists.
     */
    private void addStickyFooter() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        mStickyFooter = createStickyItem(mSelectedNodes.get(mOffBottomScreenListIndex).getData().getTitle());
        mStickyFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ListView offBottomScreenListView = mListViews.get(mOffBottomScreenListIndex);
                // Scroll distance is the list top minus the screen height plus the list height
                // plus one row, so the list bottom plus one row meets the screen bottom; top 1800,
                // screen 1920, height 400 and row 64 give 344.
                int scrollPosition = (int) (UiUtils.getLocationOnScreen(offBottomScreenListView)[1] - mScreenHeight + offBottomScreenListView.getHeight() + mListItemHeight);

                mOuterScrollView.smoothScrollBy(0, scrollPosition);
            }
        });

        mOuterLayout.addView(mStickyFooter, layoutParams);
    }

    /**
     * Registered once, when the footer is added. The appearance checks run before the
     * translations, and mY and mCurrentHeight are stored last so the next callback compares
     * against this one.
     */
    private void addOnScrollChangedListener() {
        getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                handleStickyHeaderAppearance();
                handleStickyFooterAppearance();
                handlePushStickyHeaderOut();
                handlePushStickyFooterOut();
                mY = UiUtils.getLocationOnScreen(MultipleParentChildListView.this)[1];
                mCurrentHeight = getHeight();
            }
        });
    }

    private void handleStickyHeaderAppearance() {
        if (isScrollingDown()) {
            handleStickyHeaderAppearnceAtScrollDown();
        } else {
            handleStickyHeaderAppearnceAtScrollUp();
        }
    }

    /**
     * Counts as scrolling down when this view moved up on screen or got shorter since the last
     * callback.
     */
    private boolean isScrollingDown() {
        int y = UiUtils.getLocationOnScreen(this)[1];
        int currentHeight = getHeight();

        return y < mY || mCurrentHeight > currentHeight;
    }

    /**
     * Shows the header only if some selection up to the tracked index has a parent. The index
     * advances by at most one per callback, when the next list's top is also off-screen, and the
     * text takes the nearest selection at or above it that has a parent. If list 0 is visible, the
     * header hides.
     */
    private void handleStickyHeaderAppearnceAtScrollDown() {
        if (isListViewTopOutOfScreenAtTop(0)) {
            if (hasThisOrOneOfSelectedNodesAboveAParent(mOffTopScreenListIndex)) {
                mStickyHeader.setVisibility(VISIBLE);
            }
            if (mOffTopScreenListIndex + 1 < mListViews.size() && isListViewTopOutOfScreenAtTop(mOffTopScreenListIndex + 1)) {
                mOffTopScreenListIndex++;
                updateStickyHeaderWithNextNodeAboveWithParents(mOffTopScreenListIndex);
            }
        } else {
            mStickyHeader.setVisibility(GONE);
        }
    }

    private boolean isCurrentListViewTopOutOfScreenAtTop() {
        return isListViewTopOutOfScreenAtTop(mOffTopScreenListIndex);
    }

    /**
     * Checks selections 0 through the given index inclusive.
     */
    private boolean hasThisOrOneOfSelectedNodesAboveAParent(int fromSelectedNodeIndex) {
        boolean hasThisOrOneOfNodesAboveAParent = false;

        for (int i = 0; i <= fromSelectedNodeIndex; i++) {
            if (mSelectedNodes.get(i).hasParent()) {
                hasThisOrOneOfNodesAboveAParent = true;
                break;
            }
        }
        return hasThisOrOneOfNodesAboveAParent;
    }

    /**
     * Walks upward from the index; if no selection there has a parent, the header text is left as
     * it was.
     */
    private void updateStickyHeaderWithNextNodeAboveWithParents(int fromSelectedNodeIndex) {
        for (int i = fromSelectedNodeIndex; i >= 0; i--) {
            TreeNode<DataObject> nextSelectedNodeAbove = mSelectedNodes.get(i);
            if (nextSelectedNodeAbove.hasParent()) {
                updateStickyItemLayoutIfAllowed(mStickyHeader, nextSelectedNodeAbove);
                break;
            }
        }
    }

    /**
     * While the tracked list is still off the top, visibility follows the parent check. Otherwise
     * the index steps back by one with a text update; at index 0 the header hides.
     */
    private void handleStickyHeaderAppearnceAtScrollUp() {
        if (isCurrentListViewTopOutOfScreenAtTop()) {
            if (hasThisOrOneOfSelectedNodesAboveAParent(mOffTopScreenListIndex)) {
                mStickyHeader.setVisibility(VISIBLE);
            } else {
                mStickyHeader.setVisibility(GONE);
            }
        } else if (mOffTopScreenListIndex - 1 >= 0) {
            mOffTopScreenListIndex--;
            updateStickyHeaderWithNextNodeAboveWithParents(mOffTopScreenListIndex);
        } else {
            mStickyHeader.setVisibility(GONE);
        }
    }

    private void handleStickyFooterAppearance() {
        if (isScrollingDown()) {
            handleStickyFooterAppearnceAtScrollDown();
        } else {
            handleStickyFooterAppearnceAtScrollUp();
        }
    }

    /**
     * The mirror of the scroll-up header rule, with the footer index stepping forward by one and
     * hiding after the last list.
     */
    private void handleStickyFooterAppearnceAtScrollDown() {
        if (isCurrentListViewOutOfScreenAtBottom()) {
            if (hasThisOrOneOfSelectedNodesBelowAParent(mOffBottomScreenListIndex)) {
                mStickyFooter.setVisibility(VISIBLE);
            } else {
                mStickyFooter.setVisibility(GONE);
            }
        } else if (mOffBottomScreenListIndex + 1 < mListViews.size()) {
            mOffBottomScreenListIndex++;
            updateStickyFooterWithNextNodeBelowWithParents(mOffBottomScreenListIndex);
        } else {
            mStickyFooter.setVisibility(GONE);
        }
    }

    /**
     * Walks downward to the end of the selections; with no parent found, the text is left
     * unchanged.
     */
    private void updateStickyFooterWithNextNodeBelowWithParents(int fromSelectedNodeIndex) {
        int listCount = mSelectedNodes.size();

        for (int i = fromSelectedNodeIndex; i < listCount; i++) {
            TreeNode<DataObject> nextSelectedNodeBelow = mSelectedNodes.get(i);
            if (nextSelectedNodeBelow.hasParent()) {
                updateStickyItemLayoutIfAllowed(mStickyFooter, nextSelectedNodeBelow);
                break;
            }
        }
    }

    private boolean isCurrentListViewOutOfScreenAtBottom() {
        return isListViewOutOfScreenAtBottom(mOffBottomScreenListIndex);
    }

    /**
     * Checks selections from the given index to the end.
     */
    private boolean hasThisOrOneOfSelectedNodesBelowAParent(int fromSelectedNodeIndex) {
        boolean hasThisOrOneOfNodesBelowAParent = false;
        int listCount = mSelectedNodes.size();

        for (int i = fromSelectedNodeIndex; i < listCount; i++) {
            if (mSelectedNodes.get(i).hasParent()) {
                hasThisOrOneOfNodesBelowAParent = true;
                break;
            }
        }

        return hasThisOrOneOfNodesBelowAParent;
    }

    /**
     * Visibility is only ever set to visible here. The index steps back by one when both the
     * second-to-last list and the previous list are off the bottom.
     */
    private void handleStickyFooterAppearnceAtScrollUp() {
        if (isCurrentListViewOutOfScreenAtBottom()) {
            if (hasThisOrOneOfSelectedNodesBelowAParent(mOffBottomScreenListIndex)) {
                mStickyFooter.setVisibility(VISIBLE);
            }
            if (isListViewOutOfScreenAtBottom(mListViews.size() - 2) && isListViewOutOfScreenAtBottom(mOffBottomScreenListIndex - 1)) {
                mOffBottomScreenListIndex--;
                updateStickyFooterWithNextNodeBelowWithParents(mOffBottomScreenListIndex);
            }
        }
    }

    /**
     * Takes the list after the tracked one, or the tracked one if it is last. The offset is its
     * top minus one row plus parents times a row minus the outer top, and it applies only strictly
     * between -row and 0. With row 64, one parent, outer top 200 and list top 180, the offset is
     * -20, so the header slides up 20 px as if pushed.
     */
    private void handlePushStickyHeaderOut() {
        if (mListViews.size() > 0) {
            int listIndex = mOffTopScreenListIndex + 1 < mListViews.size() ? mOffTopScreenListIndex + 1 : mOffTopScreenListIndex;
            int listTop = UiUtils.getLocationOnScreen(mListViews.get(listIndex))[1];
            TreeNode<DataObject> selectedNode = mSelectedNodes.get(listIndex);
            int headerMarginBottom = (int) (listTop - mListItemHeight + mListItemHeight * selectedNode.getParentNodesSize() - mOuterLayoutTopY);

            float transY = selectedNode.hasParent() && headerMarginBottom < 0 && headerMarginBottom > -mListItemHeight ? headerMarginBottom : 0;

            mStickyHeader.setTranslationY(transY);
        }
    }

    /**
     * Uses the list before the tracked one when the tracked index is at least 1, otherwise the
     * last list. The footer shifts down by (parents + 2) rows minus the room below that list's
     * top: with row 64, one parent, top 1800 and screen 1920, that is 192 - 120 = 72 px.
     */
    private void handlePushStickyFooterOut() {
        if (mListViews.size() > 0) {
            int listIndex = (mOffBottomScreenListIndex - 1 < mListViews.size() && mOffBottomScreenListIndex > 0 ? mOffBottomScreenListIndex : mListViews.size()) - 1;
            int listBottom = mScreenHeight - UiUtils.getLocationOnScreen(mListViews.get(listIndex))[1];
            TreeNode<DataObject> selectedNode = mSelectedNodes.get(listIndex);
            int footerMarginBottom = (int) (mListItemHeight * (selectedNode.getParentNodesSize() + 2) - listBottom);

            float transY = selectedNode.hasParent() && footerMarginBottom > 0 ? footerMarginBottom : 0;

            mStickyFooter.setTranslationY(transY);
        }
    }

    /**
     * Each frame writes the animated height into this view's layout params. At the end the params
     * become MATCH_PARENT by WRAP_CONTENT so the height follows the content again, and then
     * onOpened fires.
     */
    public void open() {
        ValueAnimator openingHeightValueAnimator =
                ValueAnimator.ofInt(0, mExpandedHeight);

        openingHeightValueAnimator.addUpdateListener(createUpdateListener());
        openingHeightValueAnimator.setDuration(TOGGLE_HEIGHT_ANIMATION_DURATION);
        openingHeightValueAnimator.addListener(new AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Fix wrong layout params with correct params
                setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                invokeOnOpened();
            }
        });
        openingHeightValueAnimator.start();
    }

    private void invokeOnOpened() {
        if (mOnOpenedClosedListener != null) {
            mOnOpenedClosedListener.onOpened();
        }
    }

    /**
     * Captures the current height before animating to zero, so a later open() can restore it.
     */
    public void close() {
        mExpandedHeight = getHeight();
        ValueAnimator closingHeightValueAnimator =
                ValueAnimator.ofInt(mExpandedHeight, 0);

        closingHeightValueAnimator.addUpdateListener(createUpdateListener());
        closingHeightValueAnimator.setDuration(TOGGLE_HEIGHT_ANIMATION_DURATION);
        closingHeightValueAnimator.addListener(new AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                invokeOnClosed();
            }
        });
        closingHeightValueAnimator.start();
    }

    private void invokeOnClosed() {
        if (mOnOpenedClosedListener != null) {
            mOnOpenedClosedListener.onClosed();
        }
    }

    /**
     * Captures this view's layout params once and changes their height on every frame. The footer
     * params are captured at creation, so with no footer yet they are null and footer resizing is
     * skipped for that animation.
     */
    private ValueAnimator.AnimatorUpdateListener createUpdateListener() {
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        final RelativeLayout.LayoutParams stickyFooterLayoutParams = mStickyFooter == null ? null : (RelativeLayout.LayoutParams) mStickyFooter.getLayoutParams();

        return new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layoutParams.height = (Integer) animation.getAnimatedValue();
                setLayoutParams(layoutParams);
                handleSetStickyFooterHeight(stickyFooterLayoutParams, layoutParams.height);
            }
        };
    }

    private void handleSetStickyFooterHeight(RelativeLayout.LayoutParams stickyFooterLayoutParams, int expandedHeight) {
        if (stickyFooterLayoutParams != null) {
            setStickyFooterHeight(expandedHeight, stickyFooterLayoutParams);
        }
    }

    /**
     * Footer height is one row minus the room between this view's animated bottom and the screen
     * bottom, clamped to 0..row, and the bottom margin takes the rest of the row. With row 64,
     * screen 1920, mY 1000 and height 880, that is 64 - 40 = 24, so the margin is 40.
     */
    private void setStickyFooterHeight(int expandedHeight, RelativeLayout.LayoutParams stickyFooterLayoutParams) {
        int heightDiffCalc = (int) (mListItemHeight - (mScreenHeight - expandedHeight - mY));
        int heightDiff;

        if (heightDiffCalc < 0) {
            heightDiff = 0;
        } else if (heightDiffCalc > mListItemHeight) {
            heightDiff = (int) mListItemHeight;
        } else {
            heightDiff = heightDiffCalc;
        }

        stickyFooterLayoutParams.height = heightDiff;
        stickyFooterLayoutParams.bottomMargin = (int) (mListItemHeight - stickyFooterLayoutParams.height);

        mStickyFooter.setLayoutParams(stickyFooterLayoutParams);
    }

    /**
     * Waiting for layout makes getHeight() in close() the laid-out height that becomes
     * mExpandedHeight.
     */
    public void closeAfterLayoutPrepared() {
        UiUtils.waitForLayoutPrepared(this, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View view) {
                close();
            }
        });
    }

    /**
     * Sticky header and footer views in the outer layout are kept, while their indices return to
     * their start values. New adapters added after this therefore reuse the existing sticky views.
     */
    public void clear() {
        // Removes the lists and the dividers; mY, mCurrentHeight, mExpandedHeight and the
        // registered scroll listener are left untouched.
        removeAllViews();
        mListViews.clear();
        mSelectedNodes.clear();
        mOffTopScreenListIndex = 0;
        mOffBottomScreenListIndex = 1;
    }

    /**
     * Skips selections whose data id equals the root id (compared with !=), so a list still at its
     * root contributes nothing; the order follows the lists.
     */
    public List<DataObject> getDataOjectsOfSelectedNodes() {
        List<DataObject> selectedAbstractDataObjects = new ArrayList<>();

        for (TreeNode<DataObject> selectedNode : mSelectedNodes) {
            if (selectedNode.getDataId() != selectedNode.getRootNodeId()) {
                selectedAbstractDataObjects.add(selectedNode.getData());
            }
        }

        return selectedAbstractDataObjects;
    }

    /**
     * Same filtering and order as getDataOjectsOfSelectedNodes, mapped to getId().
     */
    public List<Long> getSelectedNodeIds() {
        List<Long> selectedCategoryIds = new ArrayList<>();
        List<DataObject> selectedDataObjectsWithoutRootDataObject = getDataOjectsOfSelectedNodes();

        for (DataObject dataObject : selectedDataObjectsWithoutRootDataObject) {
            selectedCategoryIds.add(dataObject.getId());
        }

        return selectedCategoryIds;
    }

    /**
     * True before any adapter is added and again after clear().
     */
    public boolean isEmpty() {
        return mListViews.isEmpty();
    }
}
