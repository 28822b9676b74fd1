// Stand-in for the IM SDK's bundled image loader: an image view as load target, as Universal Image Loader's.
package io.rong.imageloader.core.imageaware;

import android.widget.ImageView;

public class ImageViewAware extends com.nostra13.universalimageloader.core.imageaware.ImageViewAware {
    public ImageViewAware(ImageView imageView) {
        super(imageView);
    }
}
