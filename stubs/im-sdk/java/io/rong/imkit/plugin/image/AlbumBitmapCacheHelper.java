// Stand-in for the IM SDK's UI kit picture cache: decodes pictures off the main thread into a memory cache, scaled down to the asked size.
package io.rong.imkit.plugin.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlbumBitmapCacheHelper {
    public interface ILoadImageCallback {
        void onLoadImageCallBack(Bitmap bitmap, String path, Object... objects);
    }

    private static final AlbumBitmapCacheHelper INSTANCE = new AlbumBitmapCacheHelper();
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final Set<String> showList = new LinkedHashSet<>();
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static AlbumBitmapCacheHelper getInstance() {
        return INSTANCE;
    }

    /** Marks a picture as on screen, so that its decoding is not skipped. */
    public void addPathToShowlist(String path) {
        showList.add(path);
    }

    /** The cached picture, or null and the picture later through the callback; 0 sizes keep the full size. */
    public Bitmap getBitmap(final String path, final int width, final int height, final ILoadImageCallback callback, final Object... objects) {
        final String key = path + ":" + width + "x" + height;
        Bitmap cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (showList.contains(path)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    int sample = 1;
                    while (width > 0 && height > 0 && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                        sample *= 2;
                    }
                    options = new BitmapFactory.Options();
                    options.inSampleSize = sample;
                    bitmap = BitmapFactory.decodeFile(path, options);
                    if (bitmap != null) {
                        cache.put(key, bitmap);
                    }
                }
                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoadImageCallBack(result, path, objects);
                    }
                });
            }
        });
        return null;
    }
}
