package cn.rongcloud.rce.ui.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Files picked or taken for upload: the path behind a picked content URI, and a picture decoded
 * no larger than it needs to be.
 */
public class FileUtils {

    /** A file URI gives its path; a content URI the path that the media store keeps for it, or null. */
    public static String getFilePathFromContentUri(Uri uri, ContentResolver resolver) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        String[] column = {MediaStore.MediaColumns.DATA};
        Cursor cursor = resolver.query(uri, column, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column[0])) : null;
        } finally {
            cursor.close();
        }
    }

    /** Decodes the picture scaled down by a power of two while it stays at least width x height; null if it can't be read. */
    public static Bitmap decodeBitmapFromFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /** True for a name that ends in a picture extension. */
    public static boolean isImageFile(String fileName) {
        return fileName != null && fileName.toLowerCase(Locale.US).matches(".*\\.(png|jpe?g|gif|bmp|webp)$");
    }

    /** The MIME type of a name's extension, or any type when it has none that is known. */
    public static String getMimeTypeByFileType(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "*/*";
    }
}
