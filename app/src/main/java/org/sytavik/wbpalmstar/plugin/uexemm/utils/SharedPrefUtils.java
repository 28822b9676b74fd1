/*
 * Thin wrappers over private SharedPreferences files chosen by name on each call. Every write uses
 * commit, so it is saved synchronously and the caller waits for the disk. Batch puts apply all
 * pairs through one editor and one commit.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Values in the app's private preference files, named by the callers.
 */
public class SharedPrefUtils {

    private static SharedPreferences prefs(Context context, String file) {
        // The file is looked up on every call; Android caches SharedPreferences instances per
        // name, so repeated lookups are cheap.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String file, String key) {
        // An absent key reads as "" rather than null.
        return getString(context, file, key, "");
    }

    public static String getString(Context context, String file, String key, String defValue) {
        return prefs(context, file).getString(key, defValue);
    }

    public static void putString(Context context, String file, String key, String value) {
        prefs(context, file).edit().putString(key, value).commit();
    }

    public static void putStringArray(Context context, String file, String[] keys, String[] values) {
        SharedPreferences.Editor editor = prefs(context, file).edit();
        // keys and values pair by index; a values array shorter than keys throws
        // ArrayIndexOutOfBoundsException before anything is committed.
        for (int i = 0; i < keys.length; i++) {
            editor.putString(keys[i], values[i]);
        }
        editor.commit();
    }

    public static int getInt(Context context, String file, String key, int defValue) {
        return prefs(context, file).getInt(key, defValue);
    }

    public static void putIntArray(Context context, String file, String[] keys, int[] values) {
        SharedPreferences.Editor editor = prefs(context, file).edit();
        // Same index pairing as putStringArray; because commit comes after the loop, a failing
        // pair leaves nothing written.
        for (int i = 0; i < keys.length; i++) {
            editor.putInt(keys[i], values[i]);
        }
        editor.commit();
    }

    public static long getLong(Context context, String file, String key, long defValue) {
        return prefs(context, file).getLong(key, defValue);
    }

    public static void putLong(Context context, String file, String key, long value) {
        prefs(context, file).edit().putLong(key, value).commit();
    }

    public static boolean getBoolean(Context context, String file, String key, boolean defValue) {
        return prefs(context, file).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        prefs(context, file).edit().putBoolean(key, value).commit();
    }

    public static void remove(Context context, String file, String key) {
        prefs(context, file).edit().remove(key).commit();
    }

    public static void clear(Context context, String file) {
        // Clears every key in the named file only; other files are untouched.
        prefs(context, file).edit().clear().commit();
    }

    /** Every value of the file, as text. */
    public static Map<String, String> getAll(Context context, String file) {
        Map<String, String> all = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : prefs(context, file).getAll().entrySet()) {
            // String.valueOf turns each stored type into text, so an int 5 becomes "5" and true
            // becomes "true".
            all.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return all;
    }
}
