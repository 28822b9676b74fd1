package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FileUtils {

    /** The extension of the file that the address or path names (after its last dot), else defExtension. */
    public static String getFileExtension(String url, String defExtension) {
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1) : defExtension;
    }

    public static FileInputStream getFileInputStream(String path) {
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** The app's external cache folder, or its internal one where there is no external storage. */
    public static File getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    /** Wipes the main app's data as the server orders: its widget folder, files, caches and databases. */
    public static void eraseMainAppData(Context context, String widgetPath) {
        if (widgetPath != null) {
            deleteContents(new File(widgetPath));
        }
        deleteContents(context.getFilesDir());
        deleteContents(context.getCacheDir());
        for (String name : context.databaseList()) {
            context.deleteDatabase(name);
        }
    }

    /** Wipes a sub-app's data: its widget folder and its preferences. */
    public static void eraseSubAppData(Context context, String appId) {
        File dir = new File(context.getFilesDir(), "widgets/" + appId);
        deleteContents(dir);
        dir.delete();
        SharedPrefUtils.clear(context, "saveData" + appId);
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }
}
