/*
 * Checked exception for a rejected HTTP status. Besides the message, it keeps the numeric status
 * code and the response body text for callers to inspect.
 */
package com.zaltafen.server.communication.exceptions;

public class StatusCodeException extends Exception
{
    private int mStatusCode;
    /**
     * Body text as read by AbsRequest.getResponseAsString, so line breaks are already removed.
     */
    private String mResponseString;

    public StatusCodeException(int statusCode, String message, String response)
    {
        super(message);
        this.mStatusCode = statusCode;
        this.mResponseString = response;
    }

    public int getStatusCode()
    {
        return this.mStatusCode;
    }

    public String getResponseString()
    {
        return mResponseString;
    }
}
