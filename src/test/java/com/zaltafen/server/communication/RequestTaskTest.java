package com.zaltafen.server.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.zaltafen.server.communication.exceptions.StatusCodeException;
import com.zaltafen.server.communication.requests.AbsRequest;
import com.zaltafen.server.communication.requests.GetRequest;
import com.zaltafen.server.communication.requests.PostRequest;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;
import com.zaltafen.server.communication.tools.RequestTask;
import com.zaltafen.server.communication.tools.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestTaskTest
{
    private ServerSocket mServer;
    private final List<String> mIfNoneMatch = new ArrayList<>();
    private String mBase;

    @Before
    public void setUp() throws Exception
    {
        ETagCache.instantiate(RuntimeEnvironment.getApplication());
        // A raw socket server: com.sun.net.httpserver would rename the "ETag" header to "Etag"
        mServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
        mBase = "http://127.0.0.1:" + mServer.getLocalPort();
    }

    @After
    public void tearDown() throws Exception
    {
        mServer.close();
    }

    /**
     * Answers each request with its method and body; "/invalid" answers 422.
     */
    private void serve()
    {
        while (!mServer.isClosed())
        {
            try (Socket socket = mServer.accept())
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String[] requestLine = in.readLine().split(" ");
                int length = 0;
                String ifNoneMatch = null;
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine())
                {
                    String[] header = line.split(": ", 2);
                    if (header[0].equalsIgnoreCase("Content-Length")) length = Integer.parseInt(header[1]);
                    if (header[0].equalsIgnoreCase("If-None-Match")) ifNoneMatch = header[1];
                }
                mIfNoneMatch.add(ifNoneMatch);
                char[] sent = new char[length];
                for (int read = 0; read < length; ) read += in.read(sent, read, length - read);
                byte[] body = (requestLine[0] + ":" + new String(sent)).getBytes(StandardCharsets.UTF_8);
                String status = requestLine[1].equals("/invalid") ? "422 Unprocessable Entity" : "200 OK";
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 " + status + "\r\nETag: \"v1\"\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(body);
            } catch (Exception e)
            {
                return;
            }
        }
    }

    @Test
    public void getAndPostDeliverBodyAndStatusAndKeepTheETag() throws Exception
    {
        Outcome get = run(new AbsRequest.Builder(mBase + "/profile").build(GetRequest.class));
        assertEquals(200, get.mStatus);
        assertEquals("GET:", get.mBody);
        assertEquals("\"v1\"", ETagCache.getETag(mBase + "/profile"));

        run(new AbsRequest.Builder(mBase + "/profile").build(GetRequest.class));
        assertEquals("\"v1\"", mIfNoneMatch.get(1));

        Outcome post = run(new AbsRequest.Builder(mBase + "/account").build(PostRequest.class), "{\"a\":1}");
        assertEquals("POST:{\"a\":1}", post.mBody);
    }

    @Test
    public void status422ReachesOnResponseFailedWithItsBody() throws Exception
    {
        Outcome outcome = run(new AbsRequest.Builder(mBase + "/invalid").build(PostRequest.class), "x");
        assertTrue(outcome.mError instanceof StatusCodeException);
        assertEquals(422, ((StatusCodeException) outcome.mError).getStatusCode());
        assertEquals("POST:x", ((StatusCodeException) outcome.mError).getResponseString());
    }

    private Outcome run(AbsRequest<String, Reader> request, String... params) throws Exception
    {
        Outcome outcome = new Outcome();
        Utils.executeBackgroundTask(new RequestTask<>(request, outcome), params);
        long end = System.currentTimeMillis() + 10000;
        while (!outcome.mDone && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(outcome.mDone);
        return outcome;
    }

    private static class Outcome implements RequestListener<Reader>
    {
        boolean mDone;
        int mStatus;
        String mBody;
        Exception mError;

        @Override
        public void onResponse(Reader reader, int statusCode)
        {
            mStatus = statusCode;
            try
            {
                mBody = new BufferedReader(reader).readLine();
            } catch (Exception e)
            {
                mError = e;
            }
            mDone = true;
        }

        @Override
        public void onResponseFailed(Exception e)
        {
            mError = e;
            mDone = true;
        }
    }
}
