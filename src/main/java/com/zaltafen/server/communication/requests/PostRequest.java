/*
 * POST request whose body is the first string param, sent as UTF-8 with the default JSON headers.
 * It returns a reader over the response, and listed error statuses surface as StatusCodeException.
 */
package com.zaltafen.server.communication.requests;

import java.io.Reader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class PostRequest extends AbsRequest<String, Reader>
{
    protected PostRequest(String url)
    {

        super(url);
    }

    @Override
    public Reader sendRequest(String... params) throws Exception
    {
        HttpEntity postEntity = createHttpEntity(params);
        HttpResponse response = getHttpPostResponse(postEntity);

        return getResponseReader(response);
    }

    @Override
    public String getUrl()
    {
        return this.mUrl;
    }
}
