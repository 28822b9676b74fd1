// Stand-in for the IM SDK's file helper: cache folders and writing bytes or bitmaps to files.
package io.rong.common;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /** A folder of that name under the app's external cache (or its internal cache), made when missing. */
    public static String getCachePath(Context context, String dir) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File path = new File(base, dir);
        if (!path.exists() && !path.mkdirs()) {
            RLog.e(TAG, "cannot make " + path);
        }
        return path.getPath();
    }

    public static File byte2File(byte[] data, String path, String fileName) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file;
        } catch (IOException e) {
            RLog.e(TAG, "byte2File " + e.getMessage());
            return null;
        }
    }

    public static File convertBitmap2File(Bitmap bitmap, String path, String fileName) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file;
        } catch (IOException e) {
            RLog.e(TAG, "convertBitmap2File " + e.getMessage());
            return null;
        }
    }
}
