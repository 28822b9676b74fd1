/*
 * Keeps one shared loader whose memory cache and three download threads serve all image views.
 * displayImage tags the view with its URL and answers from the cache at once when it can.
 * Otherwise it downloads and decodes on a pool thread, caches the bitmap, and posts it back to the
 * view's thread. The tag is checked again there, so a view reused for another URL in the meantime
 * is left alone.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads app icons and screenshots from their URLs off the main thread, keeps them in memory, and
 * puts each into its image view unless the view has been given another URL meanwhile.
 */
public class ImageLoaderManager {

    private static ImageLoaderManager sInstance;
    /**
     * LruCache counts entries here because sizeOf is not overridden. Adding the 65th bitmap evicts
     * the least recently used one, whatever their byte sizes.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Creates the single instance on first call; synchronized so that two first callers can't make
     * two.
     */
    public static synchronized ImageLoaderManager initImageLoaderManager(Context context) {
        if (sInstance == null) {
            sInstance = new ImageLoaderManager();
        }
        return sInstance;
    }

    public void displayImage(final ImageView imageView, final String url) {
        // The tag is set before the empty check, so an empty URL still stops any load pending for
        // this view from being shown.
        imageView.setTag(url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Bitmap cached = cache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                if (bitmap == null) {
                    return;
                }
                cache.put(url, bitmap);
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns null on any exception or when the bytes don't decode; the view is then left as it
     * is.
     */
    private static Bitmap load(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(30 * 1000);
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
