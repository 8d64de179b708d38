/*
 * An event object that holds only a widget id, set through the constructor.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class AnimateSearchHotzoneEvent {

    public long mWidgetId;

    public AnimateSearchHotzoneEvent(long mWidgetId) {
        this.mWidgetId = mWidgetId;
    }
}
