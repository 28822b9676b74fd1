// Stand-in for the IM SDK's bitmap helper: a picture scaled down to a thumbnail.
package io.rong.message.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import io.rong.common.RLog;

public class BitmapUtil {
    /** The picture at uri with its longer side at most maxSize and its shorter side at least minSize (where it is that large). */
    public static Bitmap getThumbBitmap(Context context, Uri uri, int maxSize, int minSize) {
        Bitmap source;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            source = BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            RLog.e("BitmapUtil", "getThumbBitmap " + e.getMessage());
            return null;
        }
        if (source == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        float scale = Math.min(1f, (float) maxSize / Math.max(width, height));
        if (Math.min(width, height) * scale < minSize) {
            scale = Math.min(1f, (float) minSize / Math.min(width, height));
        }
        if (scale >= 1f) {
            return source;
        }
        return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
    }
}
