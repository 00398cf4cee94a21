/*
 * Holds one image's URL and version, its bitmap and the listeners waiting for it; ThumbsManager
 * sets the loading flag, the bitmap and the listener list. getKey() joins the URL and version with
 * "#" to form the cache key.
 */
package com.obnomex.util.thumbs;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * One cover image, by URL and version; the bitmap is null until it is loaded.
 */
public class Thumb
{
    protected final String mUrl;
    protected final String mVersion;
    protected volatile Bitmap mBitmap;
    /**
     * Like mListeners, this is read and written only under the ThumbsManager lock.
     */
    protected boolean mLoading;
    protected final List<ThumbListener> mListeners = new ArrayList<>();

    Thumb(String url, String version)
    {
        mUrl = url;
        mVersion = version;
    }

    public Bitmap getBitmap()
    {
        return mBitmap;
    }

    public String getUrl()
    {
        return mUrl;
    }

    String getKey()
    {
        return mUrl + "#" + mVersion;
    }
}
