// Stand-in for the IM SDK's UI kit: a small least-recently-used cache.
package io.rong.imkit.cache;

import android.util.LruCache;

public class RongCache<K, V> extends LruCache<K, V> {
    public RongCache(int maxSize) {
        super(maxSize);
    }
}
