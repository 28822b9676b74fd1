package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.imageloader.ImageLoaderManager;

public class NetworkUtils {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** "WIFI" on Wi-Fi, else the kind of the active network ("MOBILE" ...), or null when there is none. */
    public static String getNetName(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isAvailable()) {
            return null;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : info.getTypeName();
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** Shows the default at once and the image from url when it has loaded. */
    public static void asyncLoadImage(Context context, ImageView imageView, String url, Drawable defaultDrawable,
            ImageLoaderManager loaderManager) {
        imageView.setImageDrawable(defaultDrawable);
        loaderManager.displayImage(imageView, url);
    }
}
