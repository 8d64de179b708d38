/*
 * An event that holds a single boolean flag, public and mutable.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class EnableEditButtonsEvent {

    public boolean mIsEnabled;

    public EnableEditButtonsEvent(boolean mIsEnabled) {
        this.mIsEnabled = mIsEnabled;
    }
}
