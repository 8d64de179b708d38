/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services, not served
 * by any registry).
 */
package com.google.android.gms.common;

/**
 * The outcome of connecting to Google Play services.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int mErrorCode;
    private final String mErrorMessage;

    public ConnectionResult(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
