package com.zaltafen.pmx_client.models;

import com.zaltafen.pmx_client.interfaces.HasId;

/**
 * Data held by a {@link TreeNode}: an id, the id of its parent (null for a top-level node), the
 * position among its siblings and the title shown in the parent/child lists.
 */
public abstract class AbstractNodeData implements HasId<Long> {

    public abstract Long getId();

    /**
     * Null for a top-level node; getPosition orders a node only among its siblings under one
     * parent.
     */
    public abstract Long getParentId();

    public abstract int getPosition();

    public abstract String getTitle();
}
