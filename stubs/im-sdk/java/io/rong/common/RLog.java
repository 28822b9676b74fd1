// Stand-in for the IM SDK's log helper: writes to android.util.Log.
package io.rong.common;

import android.util.Log;

public class RLog {
    public static int v(String tag, String msg) { return Log.v(tag, String.valueOf(msg)); }

    public static int d(String tag, String msg) { return Log.d(tag, String.valueOf(msg)); }

    public static int i(String tag, String msg) { return Log.i(tag, String.valueOf(msg)); }

    public static int w(String tag, String msg) { return Log.w(tag, String.valueOf(msg)); }

    public static int e(String tag, String msg) { return Log.e(tag, String.valueOf(msg)); }

    public static int e(String tag, String msg, Throwable tr) { return Log.e(tag, String.valueOf(msg), tr); }

    /** Debug line that the SDK would also keep in its log file; here it goes to the same log. */
    public static int fd(String tag, String msg) { return Log.d(tag, String.valueOf(msg)); }
}
