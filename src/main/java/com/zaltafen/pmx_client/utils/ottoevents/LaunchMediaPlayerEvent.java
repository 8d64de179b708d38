/*
 * An event that holds only a widget id, as a public long.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class LaunchMediaPlayerEvent {

    public long mWidgetId;

    public LaunchMediaPlayerEvent(long mWidgetId) {
        this.mWidgetId = mWidgetId;
    }
}
