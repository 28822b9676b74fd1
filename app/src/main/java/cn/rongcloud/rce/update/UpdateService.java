/*
 * Builder starts the service with an address in the intent. onHandleIntent then streams the
 * response into a fixed file in the cache, reports connection, percent progress and completion to
 * the one static callback, and starts the installer on that file. Any exception along the way is
 * logged and reported as onError.
 */
package cn.rongcloud.rce.update;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.rongcloud.rce.lib.log.RceLog;

/**
 * Downloads the new package from the update's address into the app's cache, reports the progress
 * in percent to the callback and then hands the file to the package installer.
 */
public class UpdateService extends IntentService {
    private static final String TAG = UpdateService.class.getSimpleName();
    private static final String EXTRA_URL = "url";
    /**
     * Static, so one callback serves every start of the service; it stays set until replaced, and
     * null turns the reports off.
     */
    private static DownloadCallback downloadCallback;

    public UpdateService() {
        super(TAG);
    }

    public static void setDownloadCallback(DownloadCallback callback) {
        downloadCallback = callback;
    }

    public static class Builder {
        private final String url;

        private Builder(String url) {
            this.url = url;
        }

        public static Builder create(String url) {
            return new Builder(url);
        }

        public void start(Context context) {
            context.startService(new Intent(context, UpdateService.class).putExtra(EXTRA_URL, url));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        // Uses the external cache when there is one and the internal cache otherwise; each
        // download overwrites the same file name.
        File apk = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(), "update.apk");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (downloadCallback != null) {
                downloadCallback.onConnected();
            }
            // This is -1 when the server sends no length, and then every progress report is 0.
            long total = connection.getContentLength();
            long done = 0;
            // Starts at -1 so the first chunk always reports, even at 0 percent.
            int reported = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // For an 81920-byte package, done*100/total = 10 after the first 8192 bytes;
                    // later reads that stay at 10 percent are not reported again.
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != reported && downloadCallback != null) {
                        reported = progress;
                        downloadCallback.onProgress(progress);
                    }
                }
            }
            if (downloadCallback != null) {
                downloadCallback.onCompleted();
            }
            // the installer reads the package through the app's file provider (a file:// address may not leave the app)
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".update", apk);
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
        } catch (Exception e) {
            RceLog.e(TAG, "download failed: " + e);
            if (downloadCallback != null) {
                downloadCallback.onError();
            }
        }
    }
}
