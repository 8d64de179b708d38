/*
 * Polls one URL by running a GET on each tick of an ExponentialRunnable created with 1000 as its
 * second argument. Only 200 and 201 responses reach the Listener; other status codes are ignored
 * and polling goes on. A failed request stops polling and reports the exception.
 */
package com.zaltafen.pmx_client.utils;

import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.net.HttpURLConnection;

public class ServerPollingHelper {

    private Listener mListener;
    private ExponentialRunnable mPollingRunnable;

    public ServerPollingHelper(Listener mListener) {
        this.mListener = mListener;
    }

    public void startServerPolling(final String urlToPoll) {
        Runnable exponentialRunnable = new Runnable() {
            @Override
            public void run() {
                // The ETag is removed before each poll, so no tick reuses one stored from the
                // previous response.
                ETagCache.removeETag(urlToPoll);
                ServerHelper.sendSimpleGetRequest(urlToPoll, createSelfUrlResponseListener());
            }
        };
        // A second call replaces this reference without stopping the earlier runnable, so stop()
        // and failures then reach only the newest one.
        mPollingRunnable = new ExponentialRunnable(exponentialRunnable, 1000);
        mPollingRunnable.start();
    }

    private RequestListener<Reader> createSelfUrlResponseListener() {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader data, int statusCode) {
                invokeOnResponseIfNeeded(data, statusCode);
            }

            @Override
            public void onResponseFailed(Exception e) {
                // Polling stops before the listener is told, so the listener may start polling
                // again without a second loop still running.
                mPollingRunnable.stop();
                invokePollingFailed(e);
            }
        };
    }

    private void invokeOnResponseIfNeeded(Reader data, int statusCode) {
        // A 304, for example, neither notifies the listener nor stops polling.
        if (mListener != null && (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED)) {
            mListener.onResponse(data);
        }
    }

    private void invokePollingFailed(Exception e) {
        if (mListener != null) {
            mListener.onPollingFailed(e);
        }
    }

    public void stop() {
        if (mPollingRunnable != null) {
            mPollingRunnable.stop();
        }
    }

    public interface Listener {
        void onResponse(Reader data);
        void onPollingFailed(Exception e);
    }
}
