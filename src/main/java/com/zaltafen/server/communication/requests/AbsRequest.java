/*
 * Base for HTTP requests sent through Apache HttpClient that hand back the raw response. A
 * subclass supplies getUrl and implements sendRequest by calling one of the getHttp*Response
 * helpers, and all of them funnel into getHttpResponse. That method builds a fresh client, builds
 * the request with caller and default headers, applies user agent and timeouts, executes, records
 * any ETag for the URL, then turns listed error statuses into StatusCodeException. Token, user
 * agent, preview flag and location are per-instance settings read at send time, and Builder sets
 * the first three. The last status code is left in mStatusCode.
 */
package com.zaltafen.server.communication.requests;

import android.location.Location;
import android.os.Build;

import com.zaltafen.server.communication.exceptions.StatusCodeException;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.HeaderEntry;
import com.zaltafen.server.communication.tools.HttpRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class AbsRequest< Params, Result >
{
    public static final String ENCODING = "UTF-8";
    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout.
     */
    private static final int CONNECTION_TIMEOUT = 15000;
    protected String mUrl;
    /**
     * Public so RequestTask can pass it to onResponse. checkErrorCodes sets it on every executed
     * response, even one that then throws.
     */
    public int mStatusCode;
    private String mAuthToken;
    private String mUserAgent;
    private boolean mIsPreviewApp;
    /**
     * Optional: when null, no X-Location header is sent. Builder never sets it.
     */
    private Location mLocation;

    protected AbsRequest(String url)
    {
        this.mUrl = url;
    }

    public void setAuthToken(String token)
    {
        this.mAuthToken = token;
    }

    public void setUserAgent(String userAgent)
    {
        this.mUserAgent = userAgent;
    }

    public void setIsPreviewApp(boolean isPreviewApp)
    {
        this.mIsPreviewApp = isPreviewApp;
    }

    public void setLocation(Location mLocation)
    {
        this.mLocation = mLocation;
    }

    public abstract Result sendRequest(Params... params) throws Exception;

    public abstract String getUrl();

    /**
     * Wraps the entity stream in a 1024-char buffer using the platform default charset. A response
     * without an entity yields a reader over an empty string, so callers never get null. The
     * reader is not closed here.
     */
    public BufferedReader getResponseReader(HttpResponse response) throws IOException
    {
        HttpEntity entity = response.getEntity();
        BufferedReader responseReader;

        if (entity != null)
        {
            InputStream responseStream = entity.getContent();
            responseReader = new BufferedReader(new InputStreamReader(responseStream), 1024);
        } else
        {
            responseReader = new BufferedReader(new StringReader(""));
        }

        return responseReader;
    }

    /**
     * Only params[0] becomes the body, encoded as UTF-8, and further elements are ignored. Null or
     * empty params give an empty body.
     */
    protected HttpEntity createHttpEntity(String[] params) throws UnsupportedEncodingException
    {
        if (params != null && params.length != 0)
        {
            String toSend = params[ 0 ];
            return new StringEntity(toSend, ENCODING);
        } else
        {
            return new StringEntity("");
        }
    }

    public HttpResponse getHttpPostResponse(HttpEntity entity, HeaderEntry... headerEntries)
            throws Exception
    {
        return getHttpResponse("POST", entity, headerEntries);
    }

    public HttpResponse getHttpGetResponse(HttpEntity entity, HeaderEntry... headerEntries)
            throws Exception
    {
        return getHttpResponse("GET", entity, headerEntries);
    }

    public HttpResponse getHttpGetResponse(HeaderEntry... headerEntries)
            throws Exception
    {
        return getHttpResponse("GET", createEmptyHttpEntity(), headerEntries);
    }

    public HttpResponse getHttpPatchResponse(HttpEntity entity, HeaderEntry... headerEntries)
            throws Exception
    {
        return getHttpResponse("PATCH", entity, headerEntries);
    }

    public HttpResponse getHttpDeleteResponse(HttpEntity entity, HeaderEntry... headerEntries)
            throws Exception
    {
        return getHttpResponse("DELETE", entity, headerEntries);
    }

    protected HttpEntity createEmptyHttpEntity() throws UnsupportedEncodingException
    {
        HttpEntity entity;
        entity = new StringEntity("");
        return entity;
    }

    /**
     * The ETag is saved before the status check, so an error response carrying an ETag still
     * updates the cache. Each call builds its own client, so nothing is pooled between requests.
     */
    private HttpResponse getHttpResponse(String httpMethod, HttpEntity entity, HeaderEntry... headerEntries)
            throws Exception
    {
        DefaultHttpClient httpClient = createHttpClient();
        HttpRequest request = getHttpRequest(httpMethod, headerEntries);
        // Parameters go on the client, not the request, and must be applied before execute for the
        // user agent and timeouts to take effect.
        setHttpClientParams(httpClient.getParams());
        request.setEntity(entity);
        HttpResponse response = httpClient.execute(request);
        this.saveETag(response);
        checkErrorCodes(response);
        return response;
    }

    /**
     * Below API level M, the returned client's scheme registry holds only https on port 443. It
     * uses the library default SSL socket factory with the browser-compatible hostname verifier
     * and a thread-safe connection manager. From M on, a default client is returned.
     */
    private DefaultHttpClient createHttpClient() throws Exception
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
            DefaultHttpClient client = new DefaultHttpClient();

            SchemeRegistry registry = new SchemeRegistry();
            SSLSocketFactory socketFactory = createSocketFactory();
            socketFactory.setHostnameVerifier(hostnameVerifier);
            registry.register(new Scheme("https", socketFactory, 443));
            ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(client.getParams(), registry);

            return new DefaultHttpClient(mgr, client.getParams());
        } else
        {
            return new DefaultHttpClient();
        }
    }

    private SSLSocketFactory createSocketFactory() throws Exception
    {
        return SSLSocketFactory.getSocketFactory();
    }

    private void setHttpClientParams(HttpParams params)
    {
        params.setParameter(CoreProtocolPNames.USER_AGENT, mUserAgent);
        HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
    }

    /**
     * Caller header entries are set first, then the defaults; GetRequestWithoutDefaultHeaders
     * turns the second step into a no-op.
     */
    private HttpRequest getHttpRequest(String httpMethod, HeaderEntry[] headerEntries)
            throws InstantiationException
    {
        String url = getUrl();
        HttpRequest request = new HttpRequest(url, httpMethod);
        for (HeaderEntry entry : headerEntries)
        {
            request.setHeader(entry.mKey, entry.mValue);
        }
        addDefaultRequestHeaders(url, request);
        return request;
    }

    protected void addDefaultRequestHeaders(String url, HttpRequest request)
            throws InstantiationException
    {
        // The URL is the cache key, matching saveETag, and with nothing stored getETag returns its
        // empty default. Throws InstantiationException if ETagCache was never instantiated, which
        // aborts the request.
        request.setHeader("If-None-Match", ETagCache.getETag(url));
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Accept", "application/json");
        request.setHeader("Authorization", "Token " + this.mAuthToken);
        request.setHeader("X-PreviewApp", String.valueOf(mIsPreviewApp));
        addLocationHeaderIfNeeded(request);
    }

    private void addLocationHeaderIfNeeded(HttpRequest request)
    {
        if (mLocation != null)
        {
            // Example: latitude 52.5 and longitude 13.4 give the value 52.5,13.4, using Java's
            // default double-to-string formatting.
            request.setHeader("X-Location", mLocation.getLatitude() + "," + mLocation.getLongitude());
        }
    }

    /**
     * Stores the status first, then logs "code - reason" through DebugLogger. Only 400, 401, 404,
     * 406, 422 and 500 throw, with the body read into the exception. Any other code, such as 403
     * or 503, returns normally.
     */
    public void checkErrorCodes(HttpResponse response) throws StatusCodeException, IOException
    {
        this.mStatusCode = response.getStatusLine().getStatusCode();
        String message = this.mStatusCode + " - " + response.getStatusLine().getReasonPhrase();
        DebugLogger.d(message);
        switch (this.mStatusCode)
        {
            case 400:
            case 401:
            case 404:
            case 500:
            case 422:
            case 406:
                throw new StatusCodeException(this.mStatusCode, message, getResponseAsString(response));
            default:
                return;
        }
    }

    /**
     * Reads line by line and concatenates without separators, so a two-line body "a" then "b"
     * becomes "ab". No entity gives an empty string. The content stream is consumed.
     */
    public String getResponseAsString(HttpResponse response) throws IOException
    {
        StringBuilder builder = new StringBuilder();
        HttpEntity entity = response.getEntity();

        if (entity != null)
        {
            InputStream responseStream = entity.getContent();
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(responseStream), 1024);
            String line;
            while ((line = responseReader.readLine()) != null)
            {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Every header named exactly "ETag" (case-sensitive) is written under getUrl(). If several
     * appear, the last one stays in the cache.
     */
    private void saveETag(HttpResponse response) throws InstantiationException
    {
        String url = getUrl();
        for (Header header : response.getAllHeaders())
        {
            if (header.getName().equals("ETag"))
            {
                ETagCache.saveETag(url, header.getValue());
            }
        }
    }

    /**
     * Collects the shared settings for the three concrete request types. A location must still be
     * set on the built request if needed.
     */
    public static class Builder
    {
        private String mUrl;
        private String mAuthToken;
        private String mUserAgent;
        private boolean mIsPreviewApp;

        public Builder(String url)
        {
            this.mUrl = url;
        }

        public Builder addAuthToken(String authToken)
        {
            this.mAuthToken = authToken;
            return this;
        }

        public Builder addUserAgent(String userAgent)
        {
            this.mUserAgent = userAgent;
            return this;
        }

        public Builder isPreviewApp(boolean isPreviewApp)
        {
            this.mIsPreviewApp = isPreviewApp;
            return this;
        }

        /**
         * Example: build(GetRequest.class) returns a GetRequest for the stored URL with token,
         * user agent and preview flag applied.
         */
        public <Request extends AbsRequest<String, Reader>> Request build(Class<Request> clazz)
        {
            Request request = createRequest(clazz);
            request.setAuthToken(mAuthToken);
            request.setUserAgent(mUserAgent);
            request.setIsPreviewApp(mIsPreviewApp);
            return request;
        }

        /**
         * Matching is by exact class, so a subclass of a listed type is rejected with
         * IllegalArgumentException just like an unlisted one.
         */
        private <Request extends AbsRequest<String, Reader>> Request createRequest(Class<Request> clazz)
        {
            if (clazz.equals(PostRequest.class))
                return clazz.cast(new PostRequest(mUrl));
            else if (clazz.equals(GetRequest.class))
                return clazz.cast(new GetRequest(mUrl));
            else if (clazz.equals(GetRequestWithoutDefaultHeaders.class))
                return clazz.cast(new GetRequestWithoutDefaultHeaders(mUrl));
            else
                throw new IllegalArgumentException(clazz + " is not supported as request class");
        }
    }
}
