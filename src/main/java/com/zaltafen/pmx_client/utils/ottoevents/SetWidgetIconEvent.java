package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event carrying a widget id and the icon resource to show on its hotzone.
 */
public class SetWidgetIconEvent {

    /**
     * Both are stored as given. mIconResId is a resource id, not a glyph string.
     */
    public long mWidgetId;
    public int mIconResId;

    public SetWidgetIconEvent(long widgetId, int iconResId) {
        mWidgetId = widgetId;
        mIconResId = iconResId;
    }
}
