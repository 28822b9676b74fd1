// Stand-in for the hybrid engine's base utilities (the engine can't be had): widget paths and URLs, colours, streams, the SD card.
package org.sytavik.wbpalmstar.base;

import android.graphics.Color;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BUtility {

    /**
     * Maps a widget URL to a file path: "file://x" is x, "res://x" is the packaged widget/wgtRes/x, "wgt://x" is x in
     * the widget's folder and any other storage scheme ("box://", "wgts://" ...) a folder of that name in it.
     * Network URLs and plain paths stay as they are.
     */
    public static String makeRealPath(String path, String widgetPath, int wgtType) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("file://")) {
            return path.substring("file://".length());
        }
        int colon = path.indexOf("://");
        if (colon <= 0) {
            return path;
        }
        String scheme = path.substring(0, colon);
        String rest = path.substring(colon + 3);
        if (scheme.startsWith("http") || scheme.equals("ftp")) {
            return path;
        }
        if (scheme.equals("res")) {
            return "widget/wgtRes/" + rest;
        }
        String root = widgetPath == null ? "" : widgetPath.endsWith("/") ? widgetPath : widgetPath + "/";
        return scheme.equals("wgt") ? root + rest : root + scheme + "/" + rest;
    }

    /** Resolves a URL against the page's URL: absolute ones stay, relative ones go beside the page. */
    public static String makeUrl(String baseUrl, String relUrl) {
        if (relUrl == null || baseUrl == null || relUrl.contains("://") || relUrl.startsWith("/")) {
            return relUrl;
        }
        String base = baseUrl;
        int end = base.indexOf('?');
        if (end >= 0) {
            base = base.substring(0, end);
        }
        end = base.indexOf('#');
        if (end >= 0) {
            base = base.substring(0, end);
        }
        return base.substring(0, base.lastIndexOf('/') + 1) + relUrl;
    }

    public static byte[] transStreamToBytes(InputStream is, int len) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(len, 32));
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static int parseColor(String color) {
        return Color.parseColor(color.trim());
    }

    public static boolean sdCardIsWork() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSdCardRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }
}
