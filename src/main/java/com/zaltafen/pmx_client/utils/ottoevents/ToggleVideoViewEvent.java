package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Bus event carrying a video widget id and the path of its local video file.
 */
public class ToggleVideoViewEvent {

    /**
     * The path is stored as given; nothing checks that the file exists.
     */
    public long mWidgetId;
    public String mVideoPath;

    public ToggleVideoViewEvent(long widgetId, String videoPath) {
        mWidgetId = widgetId;
        mVideoPath = videoPath;
    }
}
