/*
 * Memory cache for Volley's ImageLoader that keys bitmaps by URL. Once their total size, counted
 * in kilobytes, passes the limit, it evicts the least recently used entries.
 */
package com.Evdalio.Fantaisie.Screen.Lock.Insurance.volley;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/*
  Implementation of Lru cache for storing Images in the cache
 */
public class LruBitmapCache extends LruCache<String, Bitmap>
        implements ImageLoader.ImageCache {

    public static int getDefaultLruCacheSize() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // This is one eighth of the heap limit in KB: a 256 MB heap gives 262144 KB, so the cache
        // holds 32768 KB.
        return maxMemory / 8;
    }

    public LruBitmapCache() {
        this(getDefaultLruCacheSize());
    }

    public LruBitmapCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // The size is given in KB to match the capacity unit. A 100x100 ARGB_8888 bitmap has 400
        // row bytes, so it counts as 400*100/1024 = 39 KB.
        return value.getRowBytes() * value.getHeight() / 1024;
    }

    public Bitmap getBitmap(String url) {
        return get(url);
    }

    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

}
