// Stand-in for the push SDK's log helper: writes to android.util.Log.
package io.rong.push.common;

import android.util.Log;

public class RLog {
    public static int v(String tag, String msg) { return Log.v(tag, String.valueOf(msg)); }

    public static int d(String tag, String msg) { return Log.d(tag, String.valueOf(msg)); }

    public static int e(String tag, String msg) { return Log.e(tag, String.valueOf(msg)); }
}
