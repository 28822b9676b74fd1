// Stand-in for the IM SDK's bundled image loader: the memory-cache key of an image at a size, as Universal Image Loader makes it.
package io.rong.imageloader.utils;

import io.rong.imageloader.core.assist.ImageSize;

public class MemoryCacheUtils {
    public static String generateKey(String imageUri, ImageSize targetSize) {
        return com.nostra13.universalimageloader.utils.MemoryCacheUtils.generateKey(imageUri, targetSize);
    }
}
