/*
 * Reports whether a network is connected, and loads images into views through the shared loader
 * after showing a default.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.imageloader.ImageLoaderManager;

/** getNetName is the EMM plug-in's. */
public class NetworkUtils extends org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Shows the default at once and the image from url when it has loaded. */
    public static void asyncLoadImage(Context context, ImageView imageView, String url, Drawable defaultDrawable,
            ImageLoaderManager loaderManager) {
        // The default must be set before displayImage, which may put in a cached bitmap at once;
        // in the reverse order the default would cover it.
        imageView.setImageDrawable(defaultDrawable);
        loaderManager.displayImage(imageView, url);
    }
}
