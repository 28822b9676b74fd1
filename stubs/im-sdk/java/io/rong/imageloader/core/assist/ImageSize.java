// Stand-in for the IM SDK's bundled image loader: a target size, as Universal Image Loader's.
package io.rong.imageloader.core.assist;

public class ImageSize extends com.nostra13.universalimageloader.core.assist.ImageSize {
    public ImageSize(int width, int height) {
        super(width, height);
    }
}
