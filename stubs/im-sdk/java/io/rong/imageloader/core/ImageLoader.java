// Stand-in for the IM SDK's bundled image loader: hands on to the served Universal Image Loader 1.9.5.
package io.rong.imageloader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.rong.imageloader.cache.disc.DiskCache;
import io.rong.imageloader.cache.memory.MemoryCache;
import io.rong.imageloader.core.assist.FailReason;
import io.rong.imageloader.core.assist.ImageSize;
import io.rong.imageloader.core.imageaware.ImageViewAware;
import io.rong.imageloader.core.listener.ImageLoadingListener;
import io.rong.imageloader.core.listener.ImageLoadingProgressListener;

public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();
    private static Context appContext;
    private final com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

    /** Called once by the kit at start; the loader is configured on first use. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Once init(Context) has run, the first call sets up the wrapped loader with Universal Image
     * Loader's default configuration. Universal Image Loader itself loads nothing until init is
     * given a configuration.
     */
    public static ImageLoader getInstance() {
        if (!INSTANCE.loader.isInited() && appContext != null) {
            INSTANCE.loader.init(ImageLoaderConfiguration.createDefault(appContext));
        }
        return INSTANCE;
    }

    public DiskCache getDiskCache() {
        return new DiskCache(loader.getDiskCache());
    }

    public MemoryCache getMemoryCache() {
        return new MemoryCache(loader.getMemoryCache());
    }

    public void displayImage(String uri, ImageView imageView) {
        loader.displayImage(uri, imageView);
    }

    /**
     * Null options throw NullPointerException here, whereas Universal Image Loader's displayImage
     * falls back to the configured default options.
     */
    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
        loader.displayImage(uri, imageView, options.options);
    }

    public void displayImage(String uri, ImageViewAware imageAware, DisplayImageOptions options, ImageLoadingListener listener) {
        loader.displayImage(uri, imageAware, options == null ? null : options.options, adapt(listener));
    }

    public void loadImage(String uri, ImageLoadingListener listener) {
        loader.loadImage(uri, adapt(listener));
    }

    public void loadImage(String uri, ImageSize targetSize, DisplayImageOptions options, ImageLoadingListener listener,
                          final ImageLoadingProgressListener progressListener) {
        loader.loadImage(uri, targetSize, options == null ? null : options.options, adapt(listener),
                progressListener == null ? null : new com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        progressListener.onProgressUpdate(imageUri, view, current, total);
                    }
                });
    }

    private static com.nostra13.universalimageloader.core.listener.ImageLoadingListener adapt(final ImageLoadingListener listener) {
        if (listener == null) {
            return null;
        }
        return new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                listener.onLoadingStarted(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                listener.onLoadingFailed(imageUri, view, new FailReason(failReason));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.onLoadingComplete(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                listener.onLoadingCancelled(imageUri, view);
            }
        };
    }
}
