/*
 * Presents one level of a TreeNode hierarchy as a flat list. The first rows are the parent path,
 * meaning the nodes from the root's getParentNodes followed by the root itself, and the remaining
 * rows are the root's sorted children. Every position-based method splits on the parent count: row
 * p is a parent when p is below that count, and otherwise it is child p minus the count. getView
 * lets the subclass build the row, then fills the shared mHolder and runs the listener, visibility
 * and layout steps on it in that order. refreshDataSet replaces both lists for a new root, while
 * getRootNode keeps returning the constructor's node.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zaltafen.pmx_client.exceptions.NodeNotFoundException;
import com.zaltafen.pmx_client.models.AbstractNodeData;
import com.zaltafen.pmx_client.models.TreeNode;
import com.zaltafen.pmx_client.views.ParentChildListItemLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for the parent-child-structure of a list.
 * This class handles the creation of parent and child list items with
 * all their themes.
 */
public abstract class ParentChildListAdapter<DataObject extends AbstractNodeData> extends ArrayAdapter<TreeNode<DataObject>>
{
	private TreeNode<DataObject> mRootNode;
	private List<TreeNode<DataObject>> mParentNodes;
	private List<TreeNode<DataObject>> mChildNodes;
	/**
	 * Holder of the row currently being bound; it is overwritten on each getView call, so it is
	 * only valid during that call.
	 */
	private BaseViewHolder mHolder;
	private int mItemContainerLayoutId;
	private boolean mShouldHideChildren = false;
	/**
	 * Cleared by setDisabled and set again by refreshDataSet; while false, getView hands recycled
	 * rows back unbound.
	 */
	private boolean mIsEnabled = true;
	
	public class BaseViewHolder
	{
		private ParentChildListItemLayout mItemContainerLayout;
		
		protected BaseViewHolder()
		{
		}
	}
	
	
	public ParentChildListAdapter(Context context, int itemContainerLayoutId, TreeNode<DataObject> rootNode)
	{
		super(context, itemContainerLayoutId, rootNode.getSortedChildNodes());
		mRootNode = rootNode;
		mChildNodes	= rootNode.getSortedChildNodes();
		// If the root's getParentNodes returns two nodes, the parent list has three entries with
		// the root last.
		mParentNodes = getParentNodes(rootNode);
		mItemContainerLayoutId = itemContainerLayoutId;
	}
	
	public TreeNode<DataObject> getRootNode()
	{
		return mRootNode;
	}
	

	public void setDisabled()
	{
		mIsEnabled = false;
	}

	
	public void refreshDataSet(TreeNode<DataObject> newRootNode)
	{
		// only refreshes when called from the thread with id 1 (the main thread)
		if(newRootNode != null && Thread.currentThread().getId() == 1L)
		{	
			mIsEnabled = true;
			mChildNodes	= newRootNode.getSortedChildNodes();
			mParentNodes = getParentNodes(newRootNode);
			notifyDataSetChanged();
		}
	}
	
	
	private List<TreeNode<DataObject>> getParentNodes(TreeNode<DataObject> parent)
	{
		List<TreeNode<DataObject>> nodes = new ArrayList<>();
		nodes.addAll(parent.getParentNodes());
		nodes.add(parent);
		
		return nodes;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// While disabled, a given convertView is returned unchanged; a row the list has no view to
		// recycle for is still made.
		if(mIsEnabled || convertView == null)
		{
			// The subclass creates or reuses the row view; the steps below all read the holder set
			// up next, so initBaseHolder must come first.
			convertView = getView(position, convertView);
			initBaseHolder(convertView);
			setItemSelectionListener(position);
			hideViewIfNeeded(position);
			applyListItemLayout(position);
		}
		
		return convertView;
	}

	
	private void initBaseHolder(View convertView)
	{
		mHolder = getViewHolder();

		// The row's container is looked up with the same id that the constructor passed to
		// ArrayAdapter as its layout resource.
		mHolder.mItemContainerLayout = (ParentChildListItemLayout) convertView.findViewById(mItemContainerLayoutId);
	}
	
	
	private void setItemSelectionListener(final int position)
	{
		// Copied into a final local so the listener keeps this row's holder after mHolder is
		// replaced by later getView calls.
		final ParentChildListAdapter<DataObject>.BaseViewHolder holder = this.mHolder;
		
		this.mHolder.mItemContainerLayout.setSelectionListener(new ParentChildListItemLayout.SelectionListener()
		{
			@Override
			public void onListItemSelected() 
			{
				handleListItemSelected(holder, position);
			}
			
			
			@Override
			public void onParentItemUnselected() 
			{
				handleParentItemUnselected(holder, position);	
			}
		});
	}
	
	
	protected void handleListItemSelected(BaseViewHolder holder, int position)
	{
	}
	
	
	protected void handleParentItemUnselected(BaseViewHolder holder, int position)
	{
	}
	
	
	private void hideViewIfNeeded(int position)
	{
		// Rows at or beyond the parent count are child rows; they are made invisible but keep
		// their space in the layout. Any other row is shown, as a recycled one may have been hidden.
		if((mShouldHideChildren) && (position >= mParentNodes.size()))
		{
			mHolder.mItemContainerLayout.setVisibility(View.INVISIBLE);
		}
		else
		{
			mHolder.mItemContainerLayout.setVisibility(View.VISIBLE);
		}
	}
	
	
	private void applyListItemLayout(int position)
	{
		if(position < mParentNodes.size()) 
		{
			setUpParentItemLayout(position, getDataOfParentAtPosition(position));
		}
		else
		{
			setUpChildItemLayout(position, getDataOfChildAtPosition(position));
		}
	}
	
	
	protected void setUpChildItemLayout(int position, DataObject data)
	{
		mHolder.mItemContainerLayout.setListItemUnselected();
	}
	
	
	protected void setUpParentItemLayout(int position,
			DataObject data)
	{
		// Only the last parent row, which is the current root, is shown selected, and not when it
		// sits at position 0, so a root with no ancestors stays unselected.
		if(isLastParentItem(position) && position > 0) 
		{
			mHolder.mItemContainerLayout.setListItemSelected();
		}
		else
		{
			mHolder.mItemContainerLayout.setParentItemUnselected();
		}
	}
	
	
	protected boolean isLastParentItem(int position)
	{
		return(position == (mParentNodes.size() - 1));		
	} 
	
	
	protected abstract BaseViewHolder getViewHolder();
	
	
	protected abstract View getView(int position, View convertView);
	
	
	@Override
	public int getCount()
	{
		// Example: three parent rows and four children give seven rows; position 5 maps to child
		// index 2 in getItem.
		return mChildNodes.size() + mParentNodes.size();
	}
	
	 
	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	
	
	@Override
	public TreeNode<DataObject> getItem(int position)
	{
		final int parentNodeCount = mParentNodes.size();
		if(position < parentNodeCount)
		{
			return mParentNodes.get(position);
		}
		else
		{
			return mChildNodes.get(position - parentNodeCount);
		}
	}
	
	
	public TreeNode<DataObject> getNodeById(long dataObjectId) throws NodeNotFoundException
	{
		// The lookup is delegated to the first child node; with no children there is nothing to
		// search from, and NodeNotFoundException is thrown with the requested id.
		if(mChildNodes.size() > 0)
		{
			TreeNode<DataObject> childNode = mChildNodes.get(0);
			return childNode.getNodeById(dataObjectId);
		}
		else
		{
			throw new NodeNotFoundException(dataObjectId);
		}
	}
	
	
	private DataObject getDataOfParentAtPosition(int position)
	{
		return mParentNodes.get(position).getData();
	}
	
	
	private DataObject getDataOfChildAtPosition(int position)
	{
		// Child positions are offset by the number of parent rows, matching getItem.
		final int positionWithoutParentNodes = position - mParentNodes.size(); 
		return mChildNodes.get(positionWithoutParentNodes).getData();
	}
	
	
	public int getChildNodesCount()
	{
		return mChildNodes.size();
	}
	
	
	public int getParentNodesCount()
	{
		return mParentNodes.size();
	}
	
	
	public void setShouldHideChildren(boolean shouldHideChildren)
	{
		mShouldHideChildren = shouldHideChildren;
	}
}
