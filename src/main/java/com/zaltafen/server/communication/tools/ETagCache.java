/*
 * Persists HTTP ETags keyed by request URL in a private SharedPreferences file. AbsRequest saves
 * them after each response and sends them back as If-None-Match. instantiate must run once with a
 * Context before saveETag or getETag, which otherwise throw InstantiationException. The remove
 * methods silently do nothing until then.
 */
package com.zaltafen.server.communication.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

public class ETagCache
{
    public static final String ETAG_CACHE_NAME = "etag_cache";
    private static ETagCache mInstance;
    private static SharedPreferences mPreferences;

    /**
     * Later calls are ignored, so the first Context's preferences stay in use. Mode 0 is
     * MODE_PRIVATE.
     */
    public static void instantiate(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new ETagCache();
            mPreferences = context.getSharedPreferences(ETAG_CACHE_NAME, 0);
        }
    }

    public boolean contains(String url)
    {
        return mPreferences.contains(url);
    }

    /**
     * commit writes synchronously, so the value is stored before the caller continues. The cast
     * assumes a String value.
     */
    private static <T> void set(String url, T value)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(url, (String) value);
        editor.commit();
    }

    @SuppressWarnings ("unchecked")
    private static <T> T get(String url)
    {
        // Returns the empty string when no ETag is stored for the URL.
        return (T) mPreferences.getString(url, "");
    }

    public static void saveETag(String url, String etag) throws InstantiationException
    {
        checkInstance();
        ETagCache.set(url, etag);
    }

    public static String getETag(String url) throws InstantiationException
    {
        checkInstance();
        return ETagCache.get(url);
    }

    private static void checkInstance() throws InstantiationException
    {
        if (mInstance == null)
        {
            throw new InstantiationException("You need to call instantiate first");
        }
    }

    public static void removeETag(String url)
    {
        if (mPreferences != null)
        {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.remove(url).commit();
        }
    }

    public static void removeAllETags()
    {
        if (mPreferences != null)
        {
            mPreferences.edit().clear().commit();
        }
    }

    /**
     * Needs instantiate first, since mPreferences is null until then.
     */
    public static Iterator<String> getKeyIterator()
    {
        return mPreferences.getAll().keySet().iterator();
    }
}
