package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.content.Context;

/**
 * Values in the app's private preference files, named by the callers: the EMM plug-in's helpers, and putInt.
 */
public class SharedPrefUtils extends org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils {

    public static void putInt(Context context, String file, String key, int value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }
}
