// Stand-in for the IM SDK's bundled image loader: how a loaded image is scaled (same names as Universal Image Loader's).
package io.rong.imageloader.core.assist;

public enum ImageScaleType {
    NONE, NONE_SAFE, IN_SAMPLE_POWER_OF_2, IN_SAMPLE_INT, EXACTLY, EXACTLY_STRETCHED
}
