/*
 * Runs a cancellable callable once on a background thread and reports the outcome to an optional
 * listener on the UI thread. The callable's return value is discarded; listeners receive the task
 * itself and can read the callable through getCallable. Only Exceptions are caught and stored;
 * whether the listener hears of success or failure depends solely on whether one was stored.
 */
package com.zaltafen.pmx_client.task;

import android.os.AsyncTask;

import com.zaltafen.pmx_client.callables.download.CancellableCallable;

public class CallableTask<CustomCallable extends CancellableCallable<Result>, Result> extends AsyncTask<Void, Void, Void> {

    private CustomCallable mCallable;
    private Exception mException;
    private Listener<CustomCallable, Result> mListener;

    public CallableTask(CustomCallable callable) {
        this.mCallable = callable;
    }

    public void setListener(Listener<CustomCallable, Result> listener) {
        this.mListener = listener;
    }

    public CustomCallable getCallable() {
        return mCallable;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            mCallable.call();
        } catch (Exception e) {
            mException = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (mException == null) {
            invokeTaskFinished();
        } else {
            invokeTaskFailed();
        }
    }

    private void invokeTaskFinished() {
        if (mListener != null) {
            mListener.onTaskFinished(this);
        }
    }

    private void invokeTaskFailed() {
        if (mListener != null) {
            mListener.onTaskFailed(this, mException);
        }
    }

    /**
     * Only asks the callable to stop; it does not cancel the AsyncTask, so onPostExecute still
     * runs once call() returns or throws.
     */
    public void cancel() {
        if (mCallable != null) {
            mCallable.cancel();
        }
    }

    public interface Listener<T extends CancellableCallable<R>, R> {
        void onTaskFinished(CallableTask<T, R> task);
        void onTaskFailed(CallableTask<T, R> task, Exception exception);
    }
}
