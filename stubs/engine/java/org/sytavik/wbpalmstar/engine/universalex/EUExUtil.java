// Stand-in for the hybrid engine's lookups by name (the engine can't be had): the app's resources, and config values from its string resources.
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {

    public static Context mContext;

    public static void init(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static int getResId(String name, String type) {
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }

    public static int getResLayoutID(String name) {
        return getResId(name, "layout");
    }

    public static int getResIdID(String name) {
        return getResId(name, "id");
    }

    public static int getResDrawableID(String name) {
        return getResId(name, "drawable");
    }

    public static int getResStringID(String name) {
        return getResId(name, "string");
    }

    public static int getResColorID(String name) {
        return getResId(name, "color");
    }

    public static int getResStyleID(String name) {
        return getResId(name, "style");
    }

    /** The string resource of that name, or null where the app has none. */
    public static String getString(String name) {
        int id = getResStringID(name);
        return id == 0 ? null : mContext.getString(id);
    }

    /** The password of the app's client certificate: the stand-in packages no certificate, so there is none. */
    public static String getCertificatePsw(Context context, String appId) {
        return null;
    }
}
