/*
 * Decodes the image file at the path in the intent extra and shows it scaled to fit, centred, in
 * an ImageView that fills the screen. If the extra is missing or the file cannot be decoded, it
 * logs the path and closes.
 */
package com.evtania.app.files;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

/**
 * Shows the local image file named by the extra "OpenFile".
 */
public class ImagePreviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(imageView);
        String path = getIntent().getStringExtra("OpenFile");
        // decodeFile answers null for a missing or unreadable file, so both cases close the
        // screen.
        Bitmap image = path == null ? null : BitmapFactory.decodeFile(path);
        if (image == null) {
            Log.e("示例文档组件", "无法打开图片: " + path);
            finish();
            return;
        }
        imageView.setImageBitmap(image);
    }
}
