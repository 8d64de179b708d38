package com.zaltafen.pmx_client.task;

import android.os.AsyncTask;

import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;

/**
 * Usage of this task is like the {@link AsyncTask} but the differences are: Shorter implementation of similar code,
 * saved references and only one method to implement. This class doesn't support progress handling.
 */
public abstract class AutomaticInvokerTask<Result> extends AsyncTask<Void, Void, Result> {

    private Exception mException;

    private AutomaticInvokerTaskListener<Result> mListener;

    public AutomaticInvokerTask(AutomaticInvokerTaskListener<Result> listener) {
        this.mListener = listener;
    }

    public AutomaticInvokerTask() {

    }

    /**
     * Any Exception from the subclass becomes a failure callback instead of crashing the worker
     * thread; the result is then null.
     */
    @Override
    protected Result doInBackground(Void... voids) {
        try {
            return doInBackground();
        } catch (Exception exception) {
            mException = exception;
        } catch (OutOfMemoryError error) {
            mException = new Exception(error.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);

        // Without a listener the result is dropped silently.
        if (mListener != null) {
            invokeTaskFinished(result);
        }
    }

    private void invokeTaskFinished(Result result) {
        if (mException == null) {
            mListener.onTaskFinished(result);
        } else {
            mListener.onTaskFailed(mException);
        }
    }

    protected abstract Result doInBackground() throws Exception;
}
