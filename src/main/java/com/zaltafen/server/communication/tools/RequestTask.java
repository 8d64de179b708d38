/*
 * Runs an AbsRequest on an AsyncTask background thread and reports the outcome on the main thread
 * to a RequestListener. doInBackground calls sendRequest and records any exception through
 * requestFailed. onPostExecute then calls onResponse with the result and the request's last status
 * code, or calls onResponseFailed. Without a listener, the task itself serves as one, and its
 * handlers only log.
 */
package com.zaltafen.server.communication.tools;

import android.os.AsyncTask;
import android.util.Log;

import com.zaltafen.server.communication.requests.AbsRequest;

public class RequestTask<Param, Result> extends AsyncTask<Param, Void, Result> implements RequestListener<Result>
{
    private AbsRequest<Param, Result> mRequest;
    private RequestListener<Result> mRequestListener;
    /**
     * Written in the background and read in onPostExecute. It is never cleared, which fits because
     * a task runs only once.
     */
    private Exception mException;

    public RequestTask(AbsRequest<Param, Result> request)
    {
        this.mRequest = request;
        mRequestListener = this;
    }

    public RequestTask(AbsRequest<Param, Result> request, RequestListener<Result> listener)
    {
        this.mRequest = request;

        if (listener == null)
        {
            mRequestListener = this;
        } else
        {
            mRequestListener = listener;
        }
    }

    @Override
    protected Result doInBackground(Param... params)
    {
        try
        {
            // params reach the request unchanged, so a PostRequest sends params[0] as its body.
            return mRequest.sendRequest(params);
        } catch (Exception e)
        {
            // The exception is kept rather than thrown so it can be delivered on the main thread,
            // and null is returned.
            requestFailed(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Result result)
    {
        super.onPostExecute(result);
        invokeResponseCall(result);
    }

    private void invokeResponseCall(Result result)
    {
        // A null result counts as a failure even without an exception. In that case
        // onResponseFailed receives null, which the default handler only logs.
        if (mException == null && result != null)
        {
            mRequestListener.onResponse(result, mRequest.mStatusCode);
        } else
        {
            mRequestListener.onResponseFailed(mException);
        }
    }

    @Override
    protected void onCancelled(Result result)
    {
        // When the task is cancelled, AsyncTask skips onPostExecute, so neither listener callback
        // runs.
        super.onCancelled(result);
    }

    public void requestFailed(Exception e)
    {
        mException = e;
    }


    @Override
    public void onResponse(Result result, int statusCode)
    {
        Log.d("DEBUG", " :: onResponse :: statusCode: " + statusCode);
    }

    @Override
    public void onResponseFailed(Exception e)
    {
        Log.d("DEBUG", " :: onResponseFailed :: ");
        if (e != null)
        {
            e.printStackTrace();
        }
    }

    public boolean isRunning()
    {
        return getStatus() == Status.RUNNING;
    }

    public String getRequestUrl()
    {
        return mRequest.getUrl();
    }
}
