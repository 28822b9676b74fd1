// Stand-in for the hybrid engine's key-value store (the engine can't be had): the app's shared preferences "SpManager".
package org.sytavik.wbpalmstar.base.util;

import android.content.Context;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

public class SpManager {

    private static final SpManager sInstance = new SpManager();

    public static SpManager getInstance() {
        return sInstance;
    }

    public String getString(String key, String defValue) {
        return EUExUtil.mContext.getSharedPreferences("SpManager", Context.MODE_PRIVATE).getString(key, defValue);
    }
}
