/*
 * Default BaseTask.TaskListener that only logs: a finished task at info level and a failure at
 * error level with the exception's message and stack trace.
 */
package com.zaltafen.pmx_client.listener;

import android.util.Log;

import com.zaltafen.pmx_client.task.BaseTask;

public class BaseTaskListener<Result> implements BaseTask.TaskListener<Result> {

    private static final String LOG_TAG = "BaseTaskListener";


    @Override
    public void onTaskFinished(Result result) {
        Log.i(LOG_TAG, " :: onTaskFinished :: ");
    }

    @Override
    public void onTaskFailed(Exception e) {
        Log.e(LOG_TAG, " :: onTaskFinished :: " + e.getMessage(), e);
    }
}
