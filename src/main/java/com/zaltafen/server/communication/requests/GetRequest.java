/*
 * GET request that ignores its params, attaches an empty entity, and returns a reader over the
 * response built by AbsRequest.
 */
package com.zaltafen.server.communication.requests;

import java.io.Reader;

import org.apache.http.HttpResponse;

public class GetRequest extends AbsRequest<String, Reader>
{
    protected GetRequest(String url)
    {
        super(url);
    }

    @Override
    public Reader sendRequest(String... params) throws Exception
    {
        HttpResponse response = getHttpGetResponse();

        return getResponseReader(response);
    }

    @Override
    public String getUrl()
    {
        return this.mUrl;
    }
}
