/*
 * Starts AsyncTasks on AsyncTask's shared thread pool so they run in parallel rather than one at a
 * time.
 */
package com.zaltafen.server.communication.tools;

import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.RejectedExecutionException;

public class Utils
{
    private static final String LOG_TAG = Utils.class.getSimpleName();

    public static <Params, Progress, Result> void executeBackgroundTask(AsyncTask<Params, Progress, Result> asyncTask, Params... params)
    {
        try
        {
            if (params != null && params.length > 0)
            {
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else
            {
                // No params or empty params are passed as a null array, so doInBackground receives
                // null.
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Params[]) null);
            }

        } catch (RejectedExecutionException e)
        {
            // The pool rejected the task, so it never runs and no result callback fires.
            Log.e(LOG_TAG, "Exception while execute BackgroundTask: " + e);
        }
    }
}
