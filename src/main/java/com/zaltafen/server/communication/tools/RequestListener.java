package com.zaltafen.server.communication.tools;

/**
 * Receives the outcome of a RequestTask on the main thread.
 */
public interface RequestListener<Result>
{
    /**
     * statusCode is the HTTP status of the response that gave result.
     */
    void onResponse(Result result, int statusCode);

    void onResponseFailed(Exception e);
}
