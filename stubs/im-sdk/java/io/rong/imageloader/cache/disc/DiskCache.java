// Stand-in for the IM SDK's bundled image loader: the disk cache, handed on to Universal Image Loader's.
package io.rong.imageloader.cache.disc;

import java.io.File;

public class DiskCache {
    private final com.nostra13.universalimageloader.cache.disc.DiskCache cache;

    public DiskCache(com.nostra13.universalimageloader.cache.disc.DiskCache cache) {
        this.cache = cache;
    }

    public File get(String imageUri) {
        return cache.get(imageUri);
    }

    public boolean remove(String imageUri) {
        return cache.remove(imageUri);
    }
}
