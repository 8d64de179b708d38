/*
 * Stand-in for com.google.android.gms.common.api.Api (Google Play services, not served by any
 * registry): names an API a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

/**
 * An API of Google Play services, e.g. LocationServices.API.
 */
public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
