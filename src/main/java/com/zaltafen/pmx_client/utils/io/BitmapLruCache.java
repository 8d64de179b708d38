/*
 * Keeps Volley's decoded bitmaps in an in-memory LRU cache whose capacity and entry sizes are both
 * counted in kilobytes, and on every put also writes the bitmap to a cover path on disk through
 * FileHelper. Lookups only read memory, and failures on either side are logged rather than thrown.
 */
package com.zaltafen.pmx_client.utils.io;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;

import java.io.FileNotFoundException;

/**
 * In-memory bitmap cache that also saves added bitmaps on disk.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    private static final String LOG_TAG = "BitmapLruCache";

    /**
     * @return the maximum size of this cache in KiloBytes.
     */
    public static int getDefaultLruCacheSize(){
        long currentMaxMemory = Runtime.getRuntime().maxMemory();
        // Capacity is one eighth of the heap limit, e.g. a 64 MiB max memory gives 67108864 / 1024
        // = 65536 KB, then / 8 = 8192 KB.
        return (int)(currentMaxMemory / 1024) / 8;
    }

    //
    // ::constructor::
    //
    public BitmapLruCache(){
        this(getDefaultLruCacheSize());
    }

    public BitmapLruCache(int maxKiloBytesToBeUsed){
        super(maxKiloBytesToBeUsed);
    }

    /**
     * @return the size of the bitmap in KiloBytes.
     */
    @Override
    protected int sizeOf(String key, Bitmap bitmap){
        // Must use the same kilobyte unit as the max size given to the constructor; a 1000 px wide
        // ARGB_8888 bitmap 500 px high gives 4000 × 500 / 1024 = 1953, and integer division counts
        // bitmaps under 1 KB as 0.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String cacheKey) {
        try{
            return tryGetBitmap(cacheKey);
        }catch(Exception e){
            // Returning null lets Volley treat any failure as a cache miss.
            Log.e(LOG_TAG, ":: getDecryptedBitmap ::" + e, e); return null;
        }
    }

    private Bitmap tryGetBitmap(String cacheKey) throws FileNameExtractionException, FileNotFoundException {
        Bitmap cached = get(cacheKey);
        return cached;
    }

    @Override
    public void putBitmap(String imageName, Bitmap bitmap) {
        try{
            tryPutBitmap(imageName, bitmap);
        }catch(FileNameExtractionException e){
            Log.e(LOG_TAG, ":: putBitmap ::" + e, e);
        }
    }

    private void tryPutBitmap(String imageName, Bitmap bitmap) throws FileNameExtractionException {
        put(imageName, bitmap);

        // The bitmap is already in memory here, so a FileNameExtractionException only skips the
        // disk save.
        String path = FileHelper.getPathToCover(imageName);
        FileHelper.saveBitmapOnDiskIfNotExistAsync(bitmap, path);
    }
}
