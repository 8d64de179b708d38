package com.zaltafen.pmx_client.interfaces;

/**
 * An item that can be marked as selected, e.g. in the covers grid's edit mode.
 */
public interface Selectable {

    boolean isSelected();

    /**
     * Read by the grid to mark items for deletion or PDF sharing.
     */
    void setSelected(boolean selected);
}
