// Stand-in for the IM SDK's bundled image loader: told of a load's course.
package io.rong.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import io.rong.imageloader.core.assist.FailReason;

public interface ImageLoadingListener {
    void onLoadingStarted(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view, FailReason failReason);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    void onLoadingCancelled(String imageUri, View view);
}
