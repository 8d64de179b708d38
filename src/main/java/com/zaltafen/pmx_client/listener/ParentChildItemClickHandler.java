/*
 * Handles taps on a list that shows a node's parent rows followed by its child rows, and animates
 * the move into the tapped node. A tap picks the new selected node, then the list height shrinks
 * to the parent rows plus one and grows again to all rows, while the rows not kept are dismissed
 * with an animation. When the animation adapter reports that the dismissal has ended, the data
 * adapter is rebuilt for the selected node and the new child rows are animated in. mSelectedNode
 * is the state shared across these steps, from click to addition.
 */
package com.zaltafen.pmx_client.listener;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.zaltafen.pmx_client.adapters.base.ListItemAnimationAdapter;
import com.zaltafen.pmx_client.adapters.base.ParentChildListAdapter;
import com.zaltafen.pmx_client.interfaces.OnAnimationEndListener;
import com.zaltafen.pmx_client.models.AbstractNodeData;
import com.zaltafen.pmx_client.models.TreeNode;
import com.zaltafen.pmx_client.views.ParentChildListItemLayout;

import java.util.ArrayList;
import java.util.List;

public class ParentChildItemClickHandler<DataObject extends AbstractNodeData> implements
        AdapterView.OnItemClickListener, OnAnimationEndListener {

    private ListItemAnimationAdapter mListItemAnimationAdapter;
    private ParentChildListAdapter<DataObject> mParentChildListAdapter;
    private AbsListView mAbsListView;

    private TreeNode<DataObject> mSelectedNode;
    private double mItemHeight;

    private OnItemClickListener<DataObject> mOnItemClickListener;

    public ParentChildItemClickHandler(ListItemAnimationAdapter listItemAnimationAdapter, double itemHeight,
                                       TreeNode<DataObject> selectedNode) {

        mListItemAnimationAdapter = listItemAnimationAdapter;
        mAbsListView = mListItemAnimationAdapter.getAbsListView();
        // The decorated adapter must be a ParentChildListAdapter of the same data type, or this
        // cast fails.
        mParentChildListAdapter = (ParentChildListAdapter<DataObject>)
                listItemAnimationAdapter.getDecoratedBaseAdapter();

        mItemHeight = itemHeight;
        mSelectedNode = selectedNode;
    }

    public void setOnItemClickListener(OnItemClickListener<DataObject> listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Fetch TreeNode
        TreeNode<DataObject> treeNode = mParentChildListAdapter.getItem(position);

        // Check if tapped treeNode is selectable
        if (shouldHandleClick(treeNode, position)) {

            mSelectedNode = treeNode;
            handleAnimationsAfterItemClick(parent, view, position);
        }
        else {
            // A tap that is not handled as a selection moves up instead, to the tapped node's
            // parent and one row higher; if that parent is null, nothing animates.
            mSelectedNode = treeNode.getParentNode();
            handleAnimationsAfterItemClick(parent, view, position - 1);
        }
    }

    /**
     * True when nothing is selected and the tap is not on the first row, when the tapped node's
     * data id differs from the selected one, or when nothing is selected and there is more than
     * one parent row. Example: tapping the already selected node gives false, so the click goes up
     * to its parent.
     */
    private boolean shouldHandleClick(TreeNode<DataObject> treeNode, int position) {
        return (mSelectedNode == null && position > 0)
                || (mSelectedNode != null
                && treeNode.getDataId() != mSelectedNode.getDataId())
                || (mSelectedNode == null && mParentChildListAdapter.getParentNodesCount() > 1);
    }

    private void handleAnimationsAfterItemClick(AdapterView<?> parent, View view, int position) {
        // Guards the go-up case where the parent is null.
        if (mSelectedNode != null) {
            animateListViewHeight();

            startItemAnimations((ParentChildListItemLayout) view, position);

            invokeMenuItemClick(parent, view, position);
        }
    }

    /**
     * The first of two chained animations, each 300 ms: from the current height down to the parent
     * rows plus the selected row.
     */
    private void animateListViewHeight() {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(mAbsListView.getHeight(),
                calcListViewParentItemsHeight());

        valueAnimator.addUpdateListener(createUpdateListener());
        valueAnimator.addListener(createAnimatorListener());

        valueAnimator.setDuration(300);
        valueAnimator.start();

        mParentChildListAdapter.setDisabled();
    }

    private int calcListViewParentItemsHeight() {
        // The +1 counts the selected node's own row; with 2 parents and an item height of 48.5
        // this gives (int) 145.5 = 145.
        return calcListViewItemsHeight(mSelectedNode.getParentNodes().size() + 1);
    }

    public int calcListViewItemsHeight(int size) {
        return (int) (size * mItemHeight);
    }

    private ValueAnimator.AnimatorUpdateListener createUpdateListener() {
        return new ValueAnimator.AnimatorUpdateListener() {

            // The layout params are fetched once, when the listener is created, and changed in
            // place on each frame.
            final ViewGroup.LayoutParams layoutParams = mAbsListView.getLayoutParams();

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                mAbsListView.setLayoutParams(layoutParams);
            }
        };
    }

    /**
     * When the shrink ends, a second animation grows the list from the parent-rows height to the
     * height of all current items.
     */
    private AnimatorListener createAnimatorListener() {
        return new AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ValueAnimator valueAnimator = ValueAnimator.ofInt(calcListViewParentItemsHeight(),
                        calcAllListViewItemsHeight());

                valueAnimator.addUpdateListener(createUpdateListener());

                valueAnimator.setDuration(300);
                valueAnimator.start();
            }
        };
    }

    public int calcAllListViewItemsHeight() {
        return calcListViewItemsHeight(mSelectedNode.getCurrentItemsCount());
    }

    /**
     * Rows below the parent count are parents. With 3 parent rows, positions 3 and up are
     * children.
     */
    private void startItemAnimations(ParentChildListItemLayout parent, int position) {
        int firstChildIndex = mParentChildListAdapter.getParentNodesCount();

        if (position >= firstChildIndex) {
            handleChildSelection(parent, firstChildIndex);

            startAnimationForChildSelection(position, firstChildIndex);
        }
        else {
            int itemCount = mParentChildListAdapter.getCount();
            startAnimationForParentSelection(position, itemCount);
        }
    }

    /**
     * Clears the selection on the last parent row, just above the first child, and marks the
     * tapped child row as selected.
     */
    private void handleChildSelection(ParentChildListItemLayout parent, int firstChildIndex) {
        // last parent item
        ParentChildListItemLayout lastParentView =
                (ParentChildListItemLayout) mAbsListView.getChildAt(firstChildIndex - 1);

        lastParentView.setParentItemUnselected();

        parent.setListItemSelected();
    }

    /**
     * Dismisses every child row except the tapped one. Example: first child 3, 6 items, tapped 4
     * gives 3 and 5.
     */
    private void startAnimationForChildSelection(int position, int firstChildIndex) {
        int itemCount = mAbsListView.getCount();

        ArrayList<Integer> positions = new ArrayList<Integer>();

        for (int i = firstChildIndex; i < itemCount; i++) {
            if (i != position) {
                positions.add(i);
            }
        }
        mListItemAnimationAdapter.animateDismiss(positions);
    }

    /**
     * The pre-increment starts just below the tapped parent, so every later row is dismissed.
     * Example: tapped 1 with 5 items gives 2, 3, 4.
     */
    private void startAnimationForParentSelection(int position, int itemCount) {
        ArrayList<Integer> positions = new ArrayList<Integer>();

        for (int i = ++position; i < itemCount; i++) {
            positions.add(i);
        }
        mListItemAnimationAdapter.animateDismiss(positions);
    }

    private void invokeMenuItemClick(AdapterView<?> parent, View view, int position) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(parent, view, position, mSelectedNode);
        }
    }

    @Override
    public void onDismissAnimationEnd() {
        mParentChildListAdapter.refreshDataSet(mSelectedNode);

        // Called so that getView in ParentChildListAdapter doesn't animate the children
        mParentChildListAdapter.setShouldHideChildren(true);

        // post defers the re-enable and the addition animation to a later pass of the UI thread's
        // queue, so the hide flag covers the rows built right after the refresh.
        mAbsListView.post(new Runnable() {
            @Override
            public void run() {
                // When called, the children can be animated again
                mParentChildListAdapter.setShouldHideChildren(false);

                mListItemAnimationAdapter.animateAddition(calcAdditionPositions());
            }
        });
    }

    /**
     * New rows start after the parent rows and the selected row, one per sorted child. Example: 2
     * parents and 3 children give positions 3, 4, 5.
     */
    private ArrayList<Integer> calcAdditionPositions() {
        ArrayList<Integer> additionPositions = new ArrayList<Integer>();
        int firstPosition = mSelectedNode.getParentNodes().size() + 1;
        List<TreeNode<DataObject>> sortedChildNodes = mSelectedNode.getSortedChildNodes();

        for (int i = firstPosition; i < sortedChildNodes.size() + firstPosition; i++) {
            additionPositions.add(i);
        }
        return additionPositions;
    }

    @Override
    public void onAdditionAnimationEnd() {
    }

    public interface OnItemClickListener<DataObject extends AbstractNodeData> {

        void onItemClick(AdapterView<?> parent, View view, int position, TreeNode<DataObject> treeNode);
    }
}
