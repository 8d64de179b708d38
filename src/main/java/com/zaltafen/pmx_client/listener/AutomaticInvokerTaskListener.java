/*
 * Base listener for automatic invoker tasks whose default callbacks only log, under the
 * AutomaticInvokerTask class name; subclasses override whichever outcome they need.
 */
package com.zaltafen.pmx_client.listener;

import android.util.Log;

import com.zaltafen.pmx_client.task.AutomaticInvokerTask;

public abstract class AutomaticInvokerTaskListener<Result> {

    private static final String LOG_TAG = AutomaticInvokerTask.class.getSimpleName();

    public void onTaskFinished(Result result) {
        Log.i(LOG_TAG, " :: onTaskFinished :: ");
    }

    public void onTaskFailed(Exception exception) {
        Log.e(LOG_TAG, " :: onTaskFailed :: ", exception);
    }
}
