/*
 * Shows a user's portrait full screen in a zoomable photo view and closes when the photo is
 * tapped. The portrait URL comes from the PORTRAIT extra. loadPortrait first looks for the file in
 * the image loader's disk cache and decodes it through AlbumBitmapCacheHelper. Otherwise it
 * downloads the image with ImageLoader, which keeps a disk copy that later openings find.
 */
package cn.rongcloud.rce.ui.contact;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.imageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.ImageLoader;
import io.rong.imageloader.core.assist.FailReason;
import io.rong.imageloader.core.imageaware.ImageViewAware;
import io.rong.imageloader.core.listener.ImageLoadingListener;
import io.rong.imkit.plugin.image.AlbumBitmapCacheHelper;
import io.rong.photoview.PhotoView;
import io.rong.photoview.PhotoViewAttacher;

import java.io.File;

public class UserBigPortraitActivity extends Activity {
    private PhotoView portraitView;

    private String portraitUrl;

    /**
     * Options for the download path: no memory cache but disk caching, RGB_565 to use two bytes
     * per pixel instead of four, and a drawable built from the URI's path as the placeholder while
     * loading, for an empty URI and on failure. The Handler is bound to the calling thread, the
     * main thread here, so display results are posted there.
     */
    private DisplayImageOptions buildDisplayOptions(Uri uri) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        Drawable drawable = Drawable.createFromPath(uri.getPath());

        builder.resetViewBeforeLoading(false)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageForEmptyUri(drawable)
                .showImageOnFail(drawable)
                .showImageOnLoading(drawable)
                .handler(new Handler());


        return builder.build();
    }

    private void loadPortrait() {
        File file = ImageLoader.getInstance().getDiskCache().get(portraitUrl);
        // A cached file is decoded by AlbumBitmapCacheHelper. The bitmap may come back at once or
        // later through the callback, and in either case it is set on the view.
        if (file != null && file.exists()) {
            AlbumBitmapCacheHelper.getInstance().addPathToShowlist(file.getAbsolutePath());
            Bitmap bitmap = AlbumBitmapCacheHelper.getInstance().getBitmap(file.getAbsolutePath(), 0, 0,
                    new AlbumBitmapCacheHelper.ILoadImageCallback() {
                        @Override
                        public void onLoadImageCallBack(Bitmap picBitmap, String path, Object... obj) {
                            if (picBitmap == null) {
                                RceLog.e("UserBigPortraitActivity", "bitmap is null.");
                            } else {
                                portraitView.setImageBitmap(picBitmap);
                            }
                        }
                    });
            if (bitmap != null) {
                portraitView.setImageBitmap(bitmap);
            }
        } else {
            ImageViewAware imageViewAware = new ImageViewAware(portraitView);
            ImageLoader.getInstance().displayImage(portraitUrl, imageViewAware,
                    buildDisplayOptions(Uri.parse(portraitUrl)), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            RceLog.e("UserBigPortraitActivity", "onLoadingFailed");
                            // A failed download shows the default portrait.
                            portraitView.setImageResource(R.drawable.rce_default_portrait);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rce_activity_user_big_portrait);
        portraitUrl = getIntent().getStringExtra(Const.PORTRAIT);
        portraitView = (PhotoView) findViewById(R.id.userPortrait);
        loadPortrait();
        portraitView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float v, float v1) {
                finish();
            }

            @Override
            public void onOutsidePhotoTap() {

            }
        });
    }
}
