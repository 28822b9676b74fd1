// Stand-in for the hybrid engine's lookup of the app's resources by name (the engine can't be had).
package org.sytavik.wbpalmstar.base;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResoureFinder {

    private static final ResoureFinder sInstance = new ResoureFinder();
    private Context mContext;

    public static ResoureFinder getInstance() {
        return sInstance;
    }

    public static ResoureFinder getInstance(Context context) {
        sInstance.mContext = context;
        return sInstance;
    }

    /** The string resource of that name, or null where the app has none. */
    public String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    /** The drawable of that name, or null where the app has none. */
    public Drawable getDrawable(String name) {
        int id = mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
        return id == 0 ? null : mContext.getResources().getDrawable(id);
    }
}
