/*
 * Adds no state to BaseOnClickToolbarEvent, so its class is the only thing that sets it apart.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

public class OnClickToolbarBookmarksEvent extends BaseOnClickToolbarEvent {
    public OnClickToolbarBookmarksEvent(View mView, long editionId) {
        super(mView, editionId);
    }
}
