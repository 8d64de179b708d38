package com.zaltafen.pmx_client.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Serves the covers of the home screen widget's stack through a StackRemoteViewsFactory.
 */
public class StackWidgetService extends RemoteViewsService {

    /**
     * Called by the system for the widget's adapter; the intent goes on to the factory unchanged.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory(getApplicationContext(), intent);
    }
}
