/*
 * Builds a forest of TreeNode objects from flat data objects that carry their own id, parent id
 * and position. Each object is first wrapped in a node keyed by id, then every node is attached to
 * its parent's node or collected as a root. The roots are sorted by position and returned, and
 * BaseTask's onPostExecute delivers them to the listener. An empty input sets mException instead,
 * so the listener's onTaskFailed is called with a null result.
 */
package com.zaltafen.pmx_client.task;

import com.zaltafen.pmx_client.models.AbstractNodeData;
import com.zaltafen.pmx_client.models.TreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a convenient swiss-army knife for converting a List of abstract data objects into a list of
 * TreeNode objects. It expects an input list of objects which extend AbstractNodeData and it should return
 * within onTaskFinish a List<TreeNode<DataObject>> to the listener.
 */
public class ConvertListToTreeNodeTask<DataObject extends AbstractNodeData> extends BaseTask<List<DataObject>, Void, List<TreeNode<DataObject>>> {

    private List<DataObject> mDataObjects;

    public ConvertListToTreeNodeTask(List<DataObject> dataObjects, TaskListener<List<TreeNode<DataObject>>> listener) {
        super(listener);
        mDataObjects = dataObjects;
    }

    @Override
    protected List<TreeNode<DataObject>> doInBackground(List<DataObject>... listTypes) {
        // The constructor's list is used; the varargs passed to execute are ignored.
        if (mDataObjects.size() > 0) {
            List<TreeNode<DataObject>> treeNodes = convertToTreeNodeList();
            return sortTreeNodesByPosition(treeNodes);
        } else {
            invokeTaskFailed("There was no list given to the converter task.");
        }

        return null;
    }

    private List<TreeNode<DataObject>> convertToTreeNodeList() {
        // All nodes must exist in the map before linking, because a child can appear before its
        // parent in the input.
        Map<Long, TreeNode<DataObject>> treeNodes = convertListToHashMap();
        List<TreeNode<DataObject>> topLevelTreeNodes = new ArrayList<TreeNode<DataObject>>();

        for (Map.Entry<Long,TreeNode<DataObject>> entry : treeNodes.entrySet()) {
            TreeNode<DataObject> treeNode = entry.getValue();
            Long parentId = treeNode.getData().getParentId();

            if (parentId == null) {
                topLevelTreeNodes.add(treeNode);
            } else {
                TreeNode<DataObject> parentNode = treeNodes.get(parentId);
                // A node whose parent id is not among the given ids is attached nowhere and is
                // left out of the result, together with its subtree.
                if (parentNode != null) {
                    parentNode.addChildNode(treeNode);
                }
            }
        }

        return topLevelTreeNodes;
    }

    private Map<Long, TreeNode<DataObject>> convertListToHashMap() {
        Map<Long, TreeNode<DataObject>> treeNodes = new HashMap<Long, TreeNode<DataObject>>();

        for (DataObject dataObject : mDataObjects) {
            // Objects with a duplicate id replace earlier ones in the map, so only the last of
            // them is kept.
            treeNodes.put(dataObject.getId(), new TreeNode<DataObject>(dataObject));
        }

        return treeNodes;
    }

    private List<TreeNode<DataObject>> sortTreeNodesByPosition(List<TreeNode<DataObject>> treeNodeList) {
        // Only the root list is sorted; child nodes keep the order in which the HashMap iteration
        // added them.
        Collections.sort(treeNodeList, new Comparator<TreeNode<DataObject>>() {
            @Override
            public int compare(TreeNode<DataObject> lhs, TreeNode<DataObject> rhs) {
                // Ascending by position: roots at positions 3, 1 and 2 come out in the order 1, 2,
                // 3.
                return lhs.getData().getPosition() - rhs.getData().getPosition();
            }
        });

        return treeNodeList;
    }

    private void invokeTaskFailed(String message) {
        // Only records the error; BaseTask reports it after doInBackground returns.
        mException = new Exception(message);
    }
}
