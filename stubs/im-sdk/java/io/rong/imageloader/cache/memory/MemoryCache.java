// Stand-in for the IM SDK's bundled image loader: the memory cache, handed on to Universal Image Loader's.
package io.rong.imageloader.cache.memory;

import android.graphics.Bitmap;

public class MemoryCache {
    private final com.nostra13.universalimageloader.cache.memory.MemoryCache cache;

    public MemoryCache(com.nostra13.universalimageloader.cache.memory.MemoryCache cache) {
        this.cache = cache;
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public Bitmap remove(String key) {
        return cache.remove(key);
    }
}
