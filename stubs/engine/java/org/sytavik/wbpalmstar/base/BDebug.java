// Stand-in for the hybrid engine's debug log (the engine can't be had).
package org.sytavik.wbpalmstar.base;

import android.util.Log;

public class BDebug {

    public static boolean DEBUG = true;

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg, Exception e) {
        Log.w(tag, msg, e);
    }
}
