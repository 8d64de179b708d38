package com.zaltafen.pmx_client.task;

import android.os.AsyncTask;
import android.util.Log;

import com.zaltafen.pmx_client.listener.BaseTaskListener;

/**
 * Base class for a AsyncTask that returns a value only in post-execution
 * This class provides a structure based in an "Template Method" for both type of errors.
 * Implementations of this class only need to worry about running their heavy operations
 * within the method {@code doInBackground}. In case of failure, the subclass should
 * store the error in the protected field mException and the onPostExecute method will integrate
 * the handling of it.
 */
public abstract class BaseTask<Params,Progress,Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Never null: the constructor substitutes a BaseTaskListener when none is given.
     */
    protected TaskListener<Result> mListener;
    protected Exception mException;

    private static final String LOG_TAG = "BaseTask";

    public BaseTask(TaskListener<Result> listener) {
        if (listener == null) {
            mListener = new BaseTaskListener<Result>();
        } else {
            mListener = listener;
        }
    }

    /**
     * Subclasses report failure only by setting mException before doInBackground returns; a
     * non-null mException suppresses onTaskFinished even if a result exists.
     */
    @Override
    protected void onPostExecute(Result result) {
        if (mException == null) {
            mListener.onTaskFinished(result);
        } else {
            mListener.onTaskFailed(mException);
            Log.e(LOG_TAG, ":: onPostExecute ::" + mException.getMessage());
        }

        super.onPostExecute(result);
    }

    /**
     * Tags the log with the concrete subclass name, so entries from different tasks can be told
     * apart.
     */
    protected void logException(String msg, Exception e){
        Log.e(this.getClass().getSimpleName(), msg + e, e);
    }

    protected void logException(String msg) {
        Log.e(this.getClass().getSimpleName(), msg);
    }

    /*
    * Base interface that every implementation of a class that returns a value to a UI component
    * should implement.
    */
    public interface TaskListener<T> {
        void onTaskFinished(T result);
        void onTaskFailed(Exception e);
    }
}
