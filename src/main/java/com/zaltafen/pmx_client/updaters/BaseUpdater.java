/*
 * Runs a single server update: it sends a request, then decides whether to persist the response,
 * and relays every outcome to an UpdateListener. A subclass supplies the request, the persistence
 * task and the URL used as the ETag cache key. Control flows from requestUpdate to sendRequest,
 * then to onResponse or onResponseFailed, then to a background persist task, and finally back into
 * onJsonParsed, onTaskFinished or onTaskFailed. mStatus is shared across these callbacks; it is
 * null until requestUpdate is first called.
 */
package com.zaltafen.pmx_client.updaters;

import android.util.Log;

import com.zaltafen.pmx_client.enums.Status;
import com.zaltafen.pmx_client.listener.PersistJsonResponseTaskListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.net.HttpURLConnection;

public abstract class BaseUpdater<RequestResult> implements RequestListener<Reader>,
        BaseTask.TaskListener<RequestResult>, PersistJsonResponseTaskListener<RequestResult> {

    private static final String LOG_TAG = BaseUpdater.class.getSimpleName();

    /**
     * May be null; every invoke helper checks for null before calling it.
     */
    protected UpdateListener<RequestResult> mUpdateListener;
    /**
     * Replaced by a new task for each persisted response, and kept so that cancel can stop it.
     */
    private BasePersistJsonResponseTask<RequestResult> mPersistResponseTask;
    private Status mStatus;

    /**
     * Accepts a raw UpdateListener, so subclasses can pass untyped listeners without a
     * compile-time type check.
     */
    public BaseUpdater(UpdateListener updateListener) {
        mUpdateListener = updateListener;
    }

    public void requestUpdate(){
        mStatus = Status.RUNNING;
        sendRequest();
    }

    /**
     * The network request already sent is not stopped here; instead, onResponse and
     * persistResponse check the CANCELED status and drop the response.
     */
    public void cancel(){
        mStatus = Status.CANCELED;
        cancelPersistResponseTaskIfNeeded();
    }

    private void cancelPersistResponseTaskIfNeeded() {
        if(mPersistResponseTask != null && mPersistResponseTask.isRunning()){
            mPersistResponseTask.cancel();
        }
    }

    protected boolean isCanceled() {
        return mStatus == Status.CANCELED;
    }


    protected abstract void sendRequest();
    protected abstract BasePersistJsonResponseTask<RequestResult> getPersistResponseTask();
    protected abstract String getRequestUrl() throws InstantiationException;

    @Override
    public void onResponse(Reader response, int statusCode) {
        DebugLogger.d(getClass().getSimpleName() + " :: " + statusCode);

        // A canceled updater reports onNothingDidChange rather than a separate cancel callback,
        // which is the same result as an HTTP 304 response.
        if (isCanceled() || statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            invokeNothingDidChange();
        } else {
            persistResponse(response);
        }
    }

    private void invokeNothingDidChange() {
        if(mUpdateListener != null) {
            mUpdateListener.onNothingDidChange();
        }
    }

    private void persistResponse(Reader response) {
        if (isCanceled()){
            return;
        }

        // A fresh task is created for every response because the subclass factory returns a new
        // instance on each call.
        mPersistResponseTask = getPersistResponseTask();
        mPersistResponseTask.setPersistJsonTaskListener(this);

        // The reader is handed to the background task, which consumes it off the calling thread.
        Utils.executeBackgroundTask(mPersistResponseTask, response);
    }


    @Override
    public void onResponseFailed(Exception e) {
        Log.e(LOG_TAG, ":: onResponseFailed :: Update failed: " + e);
        // The ETag for this URL is dropped so a failed update does not leave a cached tag behind.
        tryRemoveETag();
        invokeResponseFailed(e.getMessage());
    }

    private void invokeResponseFailed(String message) {
        if(mUpdateListener != null) {
            mUpdateListener.onResponseFailed(message);
        }
    }

    @Override
    public void onJsonParsed(RequestResult parsedResult) {
        // Forwarded without any change to the status; only finish or failure ends the RUNNING
        // state.
        invokeJsonParsed(parsedResult);
    }

    private void invokeJsonParsed(RequestResult parsedResult) {
        if(mUpdateListener != null) {
            mUpdateListener.onJsonParsed(parsedResult);
        }
    }

    @Override
    public void onTaskFinished(RequestResult response) {
        mStatus = Status.FINISHED;
        invokeDatabaseUpdated(response);
    }

    private void invokeDatabaseUpdated(RequestResult response) {
        if(mUpdateListener != null) {
            mUpdateListener.onDatabaseUpdated(response);
        }
    }

    @Override
    public void onTaskFailed(Exception e) {
        Log.e(LOG_TAG, ":: onTaskFailed :: Updating database failed: " + e);
        mStatus = Status.FAILED;
        tryRemoveETag();
        invokeDatabaseUpdateFailed();
    }

    private void tryRemoveETag() {
        try {
            // The key is whatever the subclass returns from getRequestUrl, so it must match the
            // URL the ETag was cached under.
            ETagCache.removeETag(getRequestUrl());
        } catch (InstantiationException e) {
            Log.e(LOG_TAG, ":: onTaskFailed :: Could not remove ETag from cache" + e);
        }
    }

    private void invokeDatabaseUpdateFailed() {
        if(mUpdateListener != null) {
            mUpdateListener.onDatabaseUpdateFailed();
        }
    }

    /**
     * Stays false before requestUpdate and after a finish, failure or cancel.
     */
    public boolean isRunning() {
        return mStatus == Status.RUNNING;
    }

    public void setUpdateListener(UpdateListener<RequestResult> updateListener) {
        mUpdateListener = updateListener;
    }
}
