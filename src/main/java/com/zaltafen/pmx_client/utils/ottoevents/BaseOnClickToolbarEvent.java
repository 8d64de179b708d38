/*
 * The base for the toolbar click events: it holds a View and an edition id, both public and
 * mutable.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

public class BaseOnClickToolbarEvent {

    public View mView;
    public long mEditionId;

    public BaseOnClickToolbarEvent(View mView, long mEditionId) {
        this.mView = mView;
        this.mEditionId = mEditionId;
    }
}
