/*
 * Behaves like GetRequest but adds none of AbsRequest's default headers, so no ETag, content type,
 * auth or location header is sent. ETags from responses are still saved.
 */
package com.zaltafen.server.communication.requests;

import com.zaltafen.server.communication.tools.HttpRequest;

public class GetRequestWithoutDefaultHeaders extends GetRequest
{
    protected GetRequestWithoutDefaultHeaders(String url)
    {
        super(url);
    }

    @Override
    protected void addDefaultRequestHeaders(String url, HttpRequest request)
            throws InstantiationException
    {
        // dont add headers
    }
}
