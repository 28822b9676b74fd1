// Stand-in for the large-image view library: an image view that decodes a picture from its source, scaled down to fit the screen; no tiling or zooming.
package io.rong.subscaleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class SubsamplingScaleImageView extends ImageView {
    public SubsamplingScaleImageView(Context context) {
        this(context, null);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setImage(ImageSource source) {
        setScaleType(ScaleType.FIT_CENTER);
        // Decodes on the calling thread into one bitmap; the library loads in the background, in
        // tiles, with zoom.
        setImageBitmap(decode(source.getUri()));
    }

    /** A placeholder stretched across the width. */
    public void setBitmapFitX(Bitmap bitmap) {
        setScaleType(ScaleType.FIT_XY);
        setImageBitmap(bitmap);
    }

    public void setBitmapAndFileUri(Bitmap bitmap, Uri fileUri) {
        setScaleType(ScaleType.FIT_CENTER);
        setImageBitmap(bitmap != null || fileUri == null ? bitmap : decode(fileUri));
    }

    private Bitmap decode(Uri uri) {
        int screen = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= screen) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | RuntimeException e) {
            // A failed decode just leaves the view empty, with no error event such as the library
            // sends.
            return null;
        }
    }
}
