/*
 * Runs blocking OkHttp requests through one shared client and wraps each result in a Response. The
 * Response records the HTTP code, whether the exchange finished, and the body as text or as a
 * written file. Every request takes its client from getClient, so a change to
 * HTTP_CONNECTION_TIMEOUT_MILLIS takes effect at the next request. runConnectionTest builds a
 * polling loop on RequestGet, and its callback decides the pacing and the end.
 */
package com.obnomex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Blocking HTTP calls for the app's services; call them off the main thread.
 */
public class HttpHelper
{
    /** Connect and read timeout of every request; the app sets it at start. */
    public static int HTTP_CONNECTION_TIMEOUT_MILLIS = 30 * 1000;

    /**
     * Read and replaced only inside getClient, under the class lock.
     */
    private static OkHttpClient client;

    /**
     * The shared client, rebuilt when the timeout has been changed.
     */
    public static synchronized OkHttpClient getClient()
    {
        // Only the connect timeout is compared, since both timeouts are built from the same value.
        if (client == null || client.connectTimeoutMillis() != HTTP_CONNECTION_TIMEOUT_MILLIS)
        {
            client = new OkHttpClient.Builder()
                    .connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                    .readTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                    .build();
        }
        return client;
    }

    public static class Response<T>
    {
        /**
         * Stays -1 when no status arrived, so getCode() > 0 tells that the server replied at all.
         */
        protected int code = -1;
        /**
         * True once the body has been read or written; a 404 whose body was read counts as commOk
         * but fails commStatusOk.
         */
        protected boolean commOk;
        protected T content;

        /** The server answered with a 2xx code. */
        public boolean httpOK()
        {
            return code >= 200 && code < 300;
        }

        /** The exchange went through to its end with a 2xx answer. */
        public boolean commStatusOk()
        {
            return commOk && httpOK();
        }

        public T getContent()
        {
            return content;
        }

        /** The HTTP status code, or -1 when no answer came. */
        public int getCode()
        {
            return code;
        }
    }

    public static Response<String> RequestGet(String url)
    {
        return requestString(new Request.Builder().url(url).build());
    }

    public static Response<String> RequestPost(String url, Map<String, String> form)
    {
        FormBody.Builder body = new FormBody.Builder();
        if (form != null)
        {
            for (Map.Entry<String, String> e : form.entrySet())
                body.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        return requestString(new Request.Builder().url(url).post(body.build()).build());
    }

    private static Response<String> requestString(Request request)
    {
        Response<String> res = new Response<>();
        // try-with-resources closes the OkHttp response, which releases its connection even when
        // reading the body fails.
        try (okhttp3.Response r = getClient().newCall(request).execute())
        {
            // If reading the body fails after this, code keeps the server's value while commOk
            // ends false.
            res.code = r.code();
            res.content = r.body() != null ? r.body().string() : null;
            res.commOk = true;
        }
        catch (IOException | IllegalArgumentException e)
        {
            res.commOk = false;
        }
        return res;
    }

    /**
     * Writes the body of a 2xx answer to dst; dst is left out when the answer is not 2xx.
     */
    public static Response<File> downloadFile(String url, File dst)
    {
        Response<File> res = new Response<>();
        try (okhttp3.Response r = getClient().newCall(new Request.Builder().url(url).build()).execute())
        {
            res.code = r.code();
            // A non-2xx answer leaves commOk false and content null, and dst is never opened.
            if (res.httpOK() && r.body() != null)
            {
                try (InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(dst))
                {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    // read returns -1 at the end of the stream, which stops the loop.
                    while ((n = in.read(buf)) > 0)
                        out.write(buf, 0, n);
                }
                res.content = dst;
                res.commOk = true;
            }
        }
        catch (IOException | IllegalArgumentException e)
        {
            res.commOk = false;
        }
        return res;
    }

    public interface HttpConnectionTestCallback
    {
        /**
         * @return the delay in milliseconds before the next try, or -1 to stop.
         */
        int onHttpConnectionTestResult(boolean ok, int count);
    }

    /**
     * Requests the URL and reports whether an answer came; tries again after the delay that the
     * callback returns, until it returns -1.
     */
    public static void runConnectionTest(final String url, boolean inBackground, final HttpConnectionTestCallback callback)
    {
        Runnable test = new Runnable()
        {
            @Override
            public void run()
            {
                int count = 0;
                while (true)
                {
                    // Any HTTP answer counts as reachable, an error code included; only an
                    // exchange that got no status gives false.
                    boolean ok = RequestGet(url).getCode() > 0;
                    // count is 1 on the first try and grows by one per try; a delay of 0 retries
                    // at once.
                    int delay = callback.onHttpConnectionTestResult(ok, ++count);
                    if (delay < 0)
                        return;
                    try
                    {
                        Thread.sleep(delay);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            }
        };

        // With inBackground false the loop runs on the calling thread and blocks it until the
        // callback returns a negative delay.
        if (inBackground)
            new Thread(test, "HttpConnectionTest").start();
        else
            test.run();
    }
}
