// Stand-in for the IM SDK's UI kit portrait view: shows a picture from a URI through the image loader, with a default picture until it loads or when it fails.
package io.rong.imkit.widget;

import android.content.Context;
import android.graphics.Outline;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import io.rong.imageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.R;

public class AsyncImageView extends ImageView {
    private int cornerRadius;

    public AsyncImageView(Context context) {
        this(context, null);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setCornerRadius(int radius) {
        cornerRadius = radius;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        setClipToOutline(radius > 0);
    }

    public void setAvatar(Uri uri) {
        setAvatar(uri == null ? null : uri.toString(), 0);
    }

    public void setResource(Uri uri) {
        setAvatar(uri);
    }

    /** An empty URI shows the default picture (the kit's portrait when defaultResId is 0). */
    public void setAvatar(String imageUri, int defaultResId) {
        int fallback = defaultResId != 0 ? defaultResId : R.drawable.rc_default_portrait;
        setImageResource(fallback);
        if (TextUtils.isEmpty(imageUri)) {
            return;
        }
        ImageLoader.init(getContext());
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(getContext().getDrawable(fallback))
                .showImageOnFail(getContext().getDrawable(fallback))
                .showImageForEmptyUri(getContext().getDrawable(fallback))
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().displayImage(imageUri, this, options);
    }
}
