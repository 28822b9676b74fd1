// Stand-in for the IM SDK's bundled image loader: the app's own cache folder, as Universal Image Loader gives it.
package io.rong.imageloader.utils;

import android.content.Context;

import java.io.File;

public class StorageUtils {
    public static File getOwnCacheDirectory(Context context, String cacheDir) {
        return com.nostra13.universalimageloader.utils.StorageUtils.getOwnCacheDirectory(context, cacheDir);
    }
}
