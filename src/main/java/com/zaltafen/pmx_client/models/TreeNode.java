package com.zaltafen.pmx_client.models;

import android.util.Log;

import com.zaltafen.pmx_client.exceptions.NodeNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * This is a generic implementation of a tree-data structure with the ability to lookup childNodes by their dataId and to calculate the path from tree-root to the node we are currently at.
 *
 * @param <DataObject> an object extending {@link AbstractNodeData}
 */

public class TreeNode<DataObject extends AbstractNodeData> {

    private final static String LOG_TAG = TreeNode.class.getSimpleName();
    private TreeNode<DataObject> mParentNode;
    private DataObject mData;
    private List<TreeNode<DataObject>> mChildNodes;
    private List<TreeNode<DataObject>> mParentNodes;

    public TreeNode(DataObject data) {
        mData = data;
        // A LinkedList, since children are only appended and walked in order.
        mChildNodes = new LinkedList<>();
    }

    public void addChildNode(TreeNode<DataObject> childNode) {
        // Sets only the back link; a node added to a second parent stays in the first parent's
        // list as well.
        childNode.mParentNode = this;
        mChildNodes.add(childNode);
    }

    public DataObject getData() {
        return mData;
    }

    public long getDataId() {
        // A node without data reports id 0, the same value getParentDataId gives for a root, so 0
        // should not be used as a real data id.
        return mData == null ? 0 : (long) mData.getId();
    }

    public long getParentDataId() {
        if (mParentNode == null) {
            return 0;
        }
        return mParentNode.getDataId();
    }

    public boolean hasChildNodes() {
        return !mChildNodes.isEmpty();
    }

    public List<TreeNode<DataObject>> getSortedChildNodes() {
        return sortNodes(mChildNodes);
    }

    public List<TreeNode<DataObject>> getChildNodes() {
        return mChildNodes;
    }

    public List<DataObject> getChildDataObjects() {
        List<DataObject> childDataObjects = new ArrayList<>();
        List<TreeNode<DataObject>> sortedChildNodes = sortNodes(mChildNodes);

        for (TreeNode<DataObject> sortedNode : sortedChildNodes) {
            childDataObjects.add(sortedNode.mData);
        }
        return childDataObjects;
    }

    private List<TreeNode<DataObject>> sortNodes(List<TreeNode<DataObject>> nodes) {
        // sort nodes by position
        if (nodes != null) {
            // Sorts the given list in place, so getSortedChildNodes and getChildDataObjects also
            // reorder the list returned by getChildNodes.
            Collections.sort(nodes, new Comparator<TreeNode<DataObject>>() {
                @Override
                public int compare(TreeNode<DataObject> dataObjectTreeNode, TreeNode<DataObject> dataObjectTreeNode2) {
                    // Subtraction can overflow for positions far apart in sign, e.g.
                    // Integer.MAX_VALUE minus -1, which gives the wrong order.
                    return dataObjectTreeNode.getData().getPosition() - dataObjectTreeNode2.getData().getPosition();
                }
            });
        }
        return nodes;
    }

    public TreeNode<DataObject> getParentNode() {
        return mParentNode;
    }

    /**
     * @return the parentNodes from the root node (note: this ONLY goes UP in the tree)
     */
    public List<TreeNode<DataObject>> getParentNodes() {
        // Rebuilt on every call and kept in a field, which getParentNodesSize reads; before the
        // first call that field is null.
        mParentNodes = new ArrayList<>();
        if (mParentNode != null) {
            addParentNodes(mParentNode);
        }
        return mParentNodes;
    }

    /**
     * Recurses up to the root first and adds on the way back, so the list runs root first, nearest
     * parent last; e.g. for A > B > C, C gets [A, B].
     */
    private boolean addParentNodes(TreeNode<DataObject> parentNode) {
        TreeNode<DataObject> topParent = parentNode.getParentNode();

        if (topParent == null) {
            // this is the root
            mParentNodes.add(parentNode);
            return true;
        }

        if (addParentNodes(topParent)) {
            mParentNodes.add(parentNode);
            return true;
        }

        return false;
    }

    public TreeNode<DataObject> getNodeById(long id) throws NodeNotFoundException {
        // The search always starts at the root, so any node of the tree can be found from any
        // node.
        TreeNode<DataObject> rootNode = getRootNode();
        TreeNode<DataObject> foundNode = rootNode.findChildNodeWithId(id);
        return foundNode;
    }

    /**
     * @return the id of the node that is the real root
     */
    public long getRootNodeId() {
        TreeNode<DataObject> rootNode = getRootNode();
        return rootNode.getDataId();
    }

    /**
     * @return the node that is the real root
     */
    private TreeNode<DataObject> getRootNode() {
        // A node with no parents is itself the root; otherwise the first parent is the root, and
        // the recursive call on it returns at once.
        List<TreeNode<DataObject>> parentNodes = getParentNodes();

        if (parentNodes.size() > 0) {
            // there is at least one parent node, the first one is the root
            TreeNode<DataObject> parentNode = parentNodes.get(0);
            return parentNode.getRootNode();
        }
        // recursion finished
        return this;
    }

    /**
     * recursively traverse nodes to find node with id
     */
    private TreeNode<DataObject> findChildNodeWithId(long id) throws NodeNotFoundException {

        // Depth-first search; the first match wins if several nodes share an id.
        if (this.getDataId() == id) {
            // found proper node
            return this;
        } else {

            // hand it over to all childNodes
            for (TreeNode<DataObject> childNode : mChildNodes) {

                if (childNode.getDataId() == id) {
                    // found proper node
                    return childNode;
                } else {
                    // A miss in one subtree is only logged so the next sibling can be searched;
                    // the exception leaves this node only when no child matched.
                    try {
                        return childNode.findChildNodeWithId(id);
                    }
                    catch(NodeNotFoundException e) {
                        Log.i(LOG_TAG, ":: findChildNodeWithId :: childNode not found, trying next");
                    }
                }
            }
        }

        // node not found in current subTree
        throw new NodeNotFoundException(id);
    }

    public int getCurrentItemsCount() {
        // Counts this node, its children and all ancestors; e.g. a node two levels below the root
        // with three children gives 3 + 2 + 1 = 6.
        return mChildNodes.size() + getParentNodes().size() + 1;
    }

    public int getChildNodesSize(){
        return mChildNodes.size();
    }

    /**
     * Depends on getParentNodes having run before; otherwise the field is still null.
     */
    public int getParentNodesSize(){
        return mParentNodes.size();
    }

    public boolean hasParent(){
        return mParentNode != null;
    }
}
