/*
 * Caches page HTML in memory by URL in one shared instance. A miss returns null at once and starts
 * a worker thread that fetches the page with HttpHelper, stores a successful result and hands it,
 * or null, to the callback. The map is locked only for lookups and stores, never during a fetch.
 */
package com.obnomex.util;

import java.util.HashMap;

/**
 * Keeps the HTML of web pages (such as the tutorial) in memory once fetched.
 */
public class WebTextCache
{
    public interface Callback
    {
        /** Called on a worker thread; html is null when the page could not be had. */
        void onWebTextCacheLoaded(String url, String html);
    }

    private static WebTextCache instance;

    private final HashMap<String, String> mTexts = new HashMap<>();

    public static synchronized WebTextCache get()
    {
        if (instance == null)
            instance = new WebTextCache();
        return instance;
    }

    /**
     * The cached HTML, or null; then the page is fetched and handed to the callback.
     */
    public String get(final String url, final Callback callback)
    {
        synchronized (mTexts)
        {
            String html = mTexts.get(url);
            // Only non-null HTML is ever stored, so null here always means a miss.
            if (html != null)
                return html;
        }
        // Two calls for the same URL before the first fetch ends start two fetches; the later
        // store wins.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpHelper.Response<String> r = url == null ? null : HttpHelper.RequestGet(url);
                String html = r != null && r.commStatusOk() ? r.getContent() : null;
                // Failures are not cached, so the next call for the page fetches it again.
                if (html != null)
                {
                    synchronized (mTexts)
                    {
                        mTexts.put(url, html);
                    }
                }
                if (callback != null)
                    callback.onWebTextCacheLoaded(url, html);
            }
        }, "WebTextCache").start();
        return null;
    }
}
