/*
 * Runs one JSON response through a background parse-then-store pipeline. doInBackground parses the
 * first Reader with the subclass's parseJson and publishes the parsed value, so onProgressUpdate
 * can hand it to the optional PersistJsonResponseTaskListener on the main thread. It then calls
 * persistJson unless cancel() has set the flag, and returns the value as the task result.
 * Subclasses supply only parsing and storage. Any exception from either is logged, kept in
 * mException, and turns the result into null.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.os.AsyncTask;
import android.util.Log;

import com.zaltafen.pmx_client.listener.PersistJsonResponseTaskListener;
import com.zaltafen.pmx_client.task.BaseTask;

import java.io.Reader;

public abstract class BasePersistJsonResponseTask<RequestResult> extends BaseTask<Reader, RequestResult, RequestResult> {
    private static final String LOG_TAG = BasePersistJsonResponseTask.class.getSimpleName();

    protected PersistJsonResponseTaskListener<RequestResult> mPersistJsonTaskListener;
    /**
     * Set only by cancel(), and checked once between parsing and persisting, so a cancel after
     * persistJson has started does not stop it.
     */
    private boolean mIsCancelled;

    public BasePersistJsonResponseTask(final TaskListener<RequestResult> taskListener) {
        super(taskListener);
    }

    @Override
    protected RequestResult doInBackground(Reader... params) {
        return tryProcessRequestResult(params);
    }

    /**
     * Only the first Reader is read. An empty array throws ArrayIndexOutOfBoundsException, which
     * is caught here like any other failure.
     */
    private RequestResult tryProcessRequestResult(final Reader[] responses) {
        try {
            return processRequestResult(responses[0]);
        } catch (Exception exception) {
            Log.e(LOG_TAG, ":: tryProcessRequestResult ::", exception);
            mException = exception;
            return null;
        }
    }

    private RequestResult processRequestResult(final Reader reader) throws Exception {
        RequestResult result = parseJson(reader);
        publishProgress(result);
        persistJsonIfNotCancelled(result);
        return result;
    }

    private void persistJsonIfNotCancelled(final RequestResult result) {
        if (!mIsCancelled) {
            persistJson(result);
        }
    }

    protected abstract RequestResult parseJson(final Reader reader) throws Exception;

    protected abstract void persistJson(final RequestResult result);

    @Override
    protected void onProgressUpdate(RequestResult... values) {
        super.onProgressUpdate(values);
        // A null parse result still arrives as a one-element array holding null, which
        // invokeJsonParsed filters out.
        invokeJsonParsed(values[0]);
    }

    private void invokeJsonParsed(final RequestResult series) {
        if (mPersistJsonTaskListener != null) {
            if (series != null){
                mPersistJsonTaskListener.onJsonParsed(series);
            }
        }
    }

    public void setPersistJsonTaskListener(final PersistJsonResponseTaskListener<RequestResult> persistJsonTaskListener) {
        mPersistJsonTaskListener = persistJsonTaskListener;
    }

    /**
     * Cancels with interruption and then sets the skip flag. Subclasses that override cancel()
     * decide whether this runs at all.
     */
    public void cancel() {
        super.cancel(true);
        mIsCancelled = true;
    }

    public boolean isRunning() {
        return getStatus() == AsyncTask.Status.RUNNING;
    }

    public boolean isTaskCancelled() {
        return mIsCancelled;
    }
}
