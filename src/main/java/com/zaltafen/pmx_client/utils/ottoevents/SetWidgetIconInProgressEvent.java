package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event carrying the id of a widget whose hotzone shows a progress icon.
 */
public class SetWidgetIconInProgressEvent {

    /**
     * Only the id travels here, with no icon, unlike SetWidgetIconEvent.
     */
    public long mWidgetId;

    public SetWidgetIconInProgressEvent(long widgetId) {
        mWidgetId = widgetId;
    }
}
