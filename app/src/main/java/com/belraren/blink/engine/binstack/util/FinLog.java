/*
 * Sends log calls to android.util.Log under tags prefixed with "blink_", gated by the static
 * stcLevel. The gate compares against the Log priority constants: setLevel(WARN) passes only w, e
 * and wtf, and NO_LOG, one above ASSERT, passes nothing. The plain string overloads of e, i and w
 * also hand a "tag][message" line to FileLogUtil.write. The Throwable, format and object-named
 * overloads and wtf reach Logcat only. thread_toggle adds the thread name to messages. print and
 * println go to standard output under sysprint_toggle alone, whatever the level.
 */
package com.belraren.blink.engine.binstack.util;

import android.util.Log;

/**
 * Android Log.
 *
 */
public class FinLog {

    private static String DEBUG_TAG = "blink_";

    public static int stcLevel = Log.DEBUG;

    public static boolean file_toggle = false;
    public static boolean sysprint_toggle = false;
    public static boolean thread_toggle = false;
    public static final int NO_LOG = Log.ASSERT + 1;
    public static final int ASSERT = Log.ASSERT;
    public static final int ERROR = Log.ERROR;
    public static final int WARN = Log.WARN;
    public static final int INFO = Log.INFO;
    public static final int DEBUG = Log.DEBUG;

    /**
     * Debug calls go through i, so they log at info priority and setLevel(WARN) drops them.
     */
    public static void d(String msg) {
        i(msg);
    }

    public static void d(String tag, String msg) {
        i(tag, msg);
    }

    public static void e(String msg) {
        if (stcLevel <= ERROR) {
            Log.e(DEBUG_TAG, thread_toggle ? "[" + getCurrentThreadName() + "]" + msg : msg);
            // Without a tag, the file line begins with "][" where a tagged call would put its tag.
            String message = "]" + "[" + msg;
            FileLogUtil.write(message);
        }
    }

    public static void e(String tag, String msg) {
        if (stcLevel <= ERROR) {
            Log.e(DEBUG_TAG + tag, thread_toggle ? "[" + getCurrentThreadName() + "]" + msg : msg);
            String message = tag + "]" + "[" + msg;
            FileLogUtil.write(message);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (stcLevel <= ERROR)
            Log.e(DEBUG_TAG + tag, thread_toggle ? "[" + getCurrentThreadName() + "]" + msg : msg, tr);
    }

    private static String getCurrentThreadName() {
        return Thread.currentThread().getName();
    }

    /**
     * Prefixes the simple class name of obj, so obj must be non-null. The thread toggle is not
     * applied here.
     */
    public static void i(Object obj, String msg) {
        if (stcLevel <= INFO)
            Log.i(DEBUG_TAG, "[" + obj.getClass().getSimpleName() + "]" + msg);
    }

    public static void i(Object obj, String tag, String msg) {
        if (stcLevel <= INFO)
            Log.i(DEBUG_TAG + tag, "[" + obj.getClass().getSimpleName() + "]" + msg);
    }

    public static void i(String msg) {
        if (stcLevel <= INFO) {
            Log.i(DEBUG_TAG, thread_toggle ? "[" + getCurrentThreadName() + "]" + msg : msg);
            String message = "]" + "[" + msg;
            FileLogUtil.write(message);
        }
    }

    public static void i(String tag, String msg) {
        if (stcLevel <= INFO) {
            Log.i(DEBUG_TAG + tag, thread_toggle ? "[" + getCurrentThreadName() + "]" + msg : msg);
            String message = tag + "]" + "[" + msg;
            FileLogUtil.write(message);
        }
    }

    /**
     * String.format runs only after the level check, so a filtered call does no formatting. This
     * overload writes nothing to the file.
     */
    public static void i(String tag, String format, Object... args) {
        if (stcLevel <= INFO) {
            String msg = String.format(format, args);
            Log.i(DEBUG_TAG + tag, thread_toggle ? "[" + getCurrentThreadName() + "]" + msg : msg);
        }
    }

    public static void print(Object o) {
        if (sysprint_toggle) System.out.print(thread_toggle ? "[" + getCurrentThreadName() + "]" + o : o);
    }

    public static void println(Object o) {
        if (sysprint_toggle) System.out.println(thread_toggle ? "[" + getCurrentThreadName() + "]" + o : o);
    }

    public static void setLevel(int level) {
        stcLevel = level;
    }

    public static void w(String tag, String msg) {
        if (stcLevel <= WARN) {
            Log.w(DEBUG_TAG + tag, thread_toggle ? "[" + getCurrentThreadName() + "]" + msg : msg);
            String message = tag + "]" + "[" + msg;
            FileLogUtil.write(message);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (stcLevel <= WARN)
            Log.w(DEBUG_TAG + tag, thread_toggle ? "[" + getCurrentThreadName() + "]" + msg : msg, tr);
    }

    public static void w(String tag, Throwable tr) {
        if (stcLevel <= WARN)
            Log.w(DEBUG_TAG + tag, tr);
    }

    /**
     * ASSERT is the highest gate below NO_LOG, so only NO_LOG suppresses wtf.
     */
    public static void wtf(String tag, String msg) {
        if (stcLevel <= ASSERT)
            Log.wtf(DEBUG_TAG + tag, msg);
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        if (stcLevel <= ASSERT)
            Log.wtf(DEBUG_TAG + tag, msg, tr);
    }

    public static void wtf(String tag, Throwable tr) {
        if (stcLevel <= ASSERT)
            Log.wtf(DEBUG_TAG + tag, tr);
    }
}
