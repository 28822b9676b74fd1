package cn.rongcloud.rce.ui.preview.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import cn.rongcloud.rce.RceApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片加载失败时单独下载原图到缓存目录，成功后回调文件地址与图片
 */
public class ImageDownloadManager {
    private static final ImageDownloadManager INSTANCE = new ImageDownloadManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public enum DownloadStatusError {
        NETWORK_ERROR, DECODE_ERROR
    }

    public interface ImageDownloadListener {
        void onDownloadFailed(DownloadStatusError downloadStatusError);

        void onDownloadSuccess(String uri, Bitmap bitmap);
    }

    public static ImageDownloadManager getInstance() {
        return INSTANCE;
    }

    public void downloadImage(final String imageUri, final ImageDownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file name comes from the URL's hash code, so a repeated URL overwrites the
                // same cache file.
                final File file = new File(RceApp.application.getCacheDir(), "image_" + imageUri.hashCode());
                DownloadStatusError error = null;
                Bitmap bitmap = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(imageUri).openConnection();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        // Copies until read returns -1 at the end of the stream. The streams close
                        // before the connection is disconnected in finally.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        connection.disconnect();
                    }
                    // Decodes at full size from the saved file.
                    bitmap = BitmapFactory.decodeFile(file.getPath());
                    if (bitmap == null) {
                        error = DownloadStatusError.DECODE_ERROR;
                    }
                } catch (Exception e) {
                    error = DownloadStatusError.NETWORK_ERROR;
                }
                final DownloadStatusError result = error;
                final Bitmap image = bitmap;
                // The result is posted to the main looper, so the listener runs on the UI thread.
                // It is called without a null check, so a listener must be given.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            listener.onDownloadFailed(result);
                        } else {
                            listener.onDownloadSuccess("file://" + file.getPath(), image);
                        }
                    }
                });
            }
        }).start();
    }
}
