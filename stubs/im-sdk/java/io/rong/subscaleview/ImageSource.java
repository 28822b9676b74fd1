// Stand-in for the large-image view library: where a picture comes from.
package io.rong.subscaleview;

import android.net.Uri;

public class ImageSource {
    private final Uri uri;

    private ImageSource(Uri uri) {
        this.uri = uri;
    }

    public static ImageSource uri(Uri uri) {
        return new ImageSource(uri);
    }

    /** A path without a scheme is taken as a file. */
    public static ImageSource uri(String uri) {
        return new ImageSource(uri.contains("://") ? Uri.parse(uri) : Uri.parse("file://" + uri));
    }

    public Uri getUri() {
        return uri;
    }
}
