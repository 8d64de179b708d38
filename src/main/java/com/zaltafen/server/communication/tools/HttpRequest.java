package com.zaltafen.server.communication.tools;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

import java.net.URI;

/**
 * A request with a body for any method name, so GET and DELETE can carry an entity as POST and
 * PATCH do.
 */
public class HttpRequest extends HttpEntityEnclosingRequestBase
{
    private final String mMethod;

    public HttpRequest(String url, String method)
    {
        // Returned as given by getMethod; nothing checks that it is a known HTTP method.
        mMethod = method;
        // URI.create throws IllegalArgumentException on a malformed url, so a bad URL fails here
        // and not when the request runs.
        setURI(URI.create(url));
    }

    @Override
    public String getMethod()
    {
        return mMethod;
    }
}
