package com.evtania.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

/**
 * The SDK's folders on external storage, and package look-ups.
 */
public final class SystemHelper {

    private SystemHelper() {
    }

    public static boolean isPackageAvailable(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A folder of the SDK under external storage, made when missing. */
    public static String getFolder(String name) {
        File folder = new File(new File(Environment.getExternalStorageDirectory(), "evtania"), name);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /** Where downloaded and new documents go. */
    public static String getCacheFolder() {
        return getFolder("cache");
    }

    public static String getDataFolder() {
        return getFolder("data");
    }
}
