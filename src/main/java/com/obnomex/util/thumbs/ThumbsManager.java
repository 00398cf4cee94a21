/*
 * Keeps Thumb objects in an LruCache keyed by URL plus version, and loads missing bitmaps on a
 * pool of two threads. getThumb() returns at once, registers the listener and starts at most one
 * load per thumb. load() fetches and decodes on a worker thread, then on the main thread stores
 * the result, re-caches or drops the thumb and calls every waiting listener once. The manager's
 * monitor guards the cache and each thumb's loading flag and listener list. loadImage() uses
 * getThumb() to fill an ImageView and relies on the view's tag to detect reuse.
 */
package com.obnomex.util.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.obnomex.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads cover images and keeps them in memory. A bitmap is scaled down to at most
 * DEFAULT_MAX_RAM_PER_BITMAP_KB; the cache holds at most DEFAULT_MAX_BITMAP_MEM_IN_USE_KB and drops
 * the least recently used. A new version of a URL is loaded anew.
 */
public class ThumbsManager
{
    /**
     * Read on every decode, so a change affects later loads only.
     */
    public static int DEFAULT_MAX_RAM_PER_BITMAP_KB = 1024;
    /**
     * Read once, when the singleton is built; later changes don't resize the cache.
     */
    public static int DEFAULT_MAX_BITMAP_MEM_IN_USE_KB = 16 * 1024;

    private static ThumbsManager instance;

    protected LruCache<String, Thumb> mCache;
    protected final ExecutorService mLoader = Executors.newFixedThreadPool(2);
    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ThumbsManager get()
    {
        if (instance == null)
            instance = new ThumbsManager();
        return instance;
    }

    protected ThumbsManager()
    {
        // The cache limit is counted in KiB, matching sizeOf below.
        mCache = new LruCache<String, Thumb>(DEFAULT_MAX_BITMAP_MEM_IN_USE_KB)
        {
            @Override
            protected int sizeOf(String key, Thumb thumb)
            {
                Bitmap b = thumb.getBitmap();
                // A thumb without a bitmap still counts 1 so it takes up a slot; a 512x512 bitmap
                // of 1,048,576 bytes counts 1024.
                return b == null ? 1 : Math.max(1, b.getByteCount() / 1024);
            }
        };
    }

    /**
     * Returns at once; when the bitmap is not loaded yet the listener hears of it later.
     */
    public Thumb getThumb(String url, String version, ThumbListener listener)
    {
        final Thumb thumb;
        synchronized (this)
        {
            // The key is built the same way as Thumb.getKey(), so a new version of a URL misses
            // the cache and gets a fresh Thumb.
            Thumb cached = mCache.get(url + "#" + version);
            if (cached == null)
            {
                cached = new Thumb(url, version);
                mCache.put(cached.getKey(), cached);
            }
            thumb = cached;
            // A loaded bitmap is returned without registering the listener, so the listener is
            // never called in that case.
            if (thumb.getBitmap() != null)
                return thumb;
            if (listener != null && !thumb.mListeners.contains(listener))
                thumb.mListeners.add(listener);
            // A load already running will also call the listener just added; starting a second
            // load would fetch the image twice.
            if (thumb.mLoading)
                return thumb;
            thumb.mLoading = true;
        }
        // The load is submitted after the lock is released.
        mLoader.execute(new Runnable()
        {
            @Override
            public void run()
            {
                load(thumb);
            }
        });
        return thumb;
    }

    /**
     * Shows the image in the view once it is there, unless the view was given another image
     * meanwhile.
     */
    public void loadImage(Context ctx, String url, String version, final ImageView view)
    {
        // The tag records which key the view currently wants; a later call for another image
        // overwrites it.
        view.setTag(url + "#" + version);
        Thumb thumb = getThumb(url, version, new ThumbListener()
        {
            @Override
            public boolean thumbAvailable(Thumb thumb)
            {
                // A reused view that now wants another key keeps its image; false tells the caller
                // this thumb is no longer wanted.
                if (!thumb.getKey().equals(view.getTag()))
                    return false;
                view.setImageBitmap(thumb.getBitmap());
                return true;
            }

            @Override
            public void thumbError(Thumb thumb, int errorCode)
            {
            }
        });
        // Shows the cached bitmap at once, or null while loading, which clears any image left from
        // the view's previous use.
        view.setImageBitmap(thumb.getBitmap());
    }

    protected void load(final Thumb thumb)
    {
        int code = -1;
        Bitmap bitmap = null;
        try (Response r = HttpHelper.getClient().newCall(new Request.Builder().url(thumb.getUrl()).build()).execute())
        {
            code = r.code();
            // A 2xx response whose body cannot be decoded leaves bitmap null and ends in the error
            // path.
            if (r.isSuccessful() && r.body() != null)
                bitmap = decode(r.body().bytes());
        }
        catch (Exception e)
        {
            code = -1;
        }

        final Bitmap result = bitmap;
        // Success codes map to -1. For example, a 200 whose image failed to decode reports -1,
        // while a 404 reports 404.
        final int errorCode = code >= 200 && code < 300 ? -1 : code;
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                List<ThumbListener> listeners;
                synchronized (ThumbsManager.this)
                {
                    // The thumb's state changes on the main thread under the manager's lock,
                    // matching the reads in getThumb().
                    thumb.mLoading = false;
                    thumb.mBitmap = result;
                    // Listeners are copied and cleared under the lock and called after it is
                    // released, so each waiting listener is called exactly once.
                    listeners = new ArrayList<>(thumb.mListeners);
                    thumb.mListeners.clear();
                    // A failed thumb is dropped from the cache, so the next getThumb() loads it
                    // again instead of keeping a null bitmap.
                    if (result == null)
                        mCache.remove(thumb.getKey());
                    else
                        mCache.put(thumb.getKey(), thumb); // its size is known now
                }
                for (ThumbListener l : listeners)
                {
                    if (result != null)
                        l.thumbAvailable(thumb);
                    else
                        l.thumbError(thumb, errorCode);
                }
            }
        });
    }

    /** Decodes with the smallest power-of-two scale that keeps the bitmap within the limit. */
    protected Bitmap decode(byte[] data)
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // This first pass only fills outWidth and outHeight; no pixels are allocated.
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        long maxBytes = DEFAULT_MAX_RAM_PER_BITMAP_KB * 1024L;
        int sample = 1;
        // Assumes 4 bytes per pixel. A 2000x1500 image needs 12,000,000 bytes; sample 2 gives
        // 3,000,000, still over 1,048,576, and sample 4 gives 750,000, so sample stops at 4.
        while ((long) (opts.outWidth / sample) * (opts.outHeight / sample) * 4 > maxBytes)
            sample *= 2;
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }
}
