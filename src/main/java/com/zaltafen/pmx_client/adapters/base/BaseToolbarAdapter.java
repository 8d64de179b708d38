package com.zaltafen.pmx_client.adapters.base;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base for the lists of the reader's navigation toolbar: each tab has a title and is filled with
 * items of one class.
 */
public abstract class BaseToolbarAdapter<Item> extends BaseAdapter {

    /**
     * Title of the tab this adapter fills.
     */
    public abstract String getTitle();

    /**
     * Takes the tab's whole item list; addItems below takes further ones.
     */
    public abstract void setItems(List<Item> listItems);

    public abstract void addItems(List<Item> listItems);

    /**
     * Lets the navigation drop results meant for another tab.
     */
    public abstract Class<Item> getItemClass();
}
