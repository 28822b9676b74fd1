/*
 * Static logging front end: each public level method prefixes the tag as "RceLog [tag]", writes to
 * the Android log at that level and also passes the message to RLog.fd, all behind one global
 * debug switch.
 */
package cn.rongcloud.rce.lib.log;

import android.util.Log;

import io.rong.common.RLog;

public class RceLog {

    /**
     * A global switch shared by all callers, true by default; when false, every log call is
     * dropped, including the RLog copy.
     */
    private static boolean isDebug = true;

    /**
     * 按级别输出到控制台，并同时写入 RLog
     **/
    private static void log(String tag, String message, char level) {
        tag = "RceLog ["+tag+"]";
        if (isDebug) {
            if ('e' == level) {   //Error
                Log.e(tag, message);
            } else if ('w' == level) {  //Warning
                Log.w(tag, message);
            } else if ('d' == level) { //Debug
                Log.d(tag, message);
            } else if ('i' == level) {  //Information
                Log.i(tag, message);
            } else {
                //Verbose
                Log.v(tag, message);
            }

            // This runs for every level, so errors and warnings also go through RLog.fd.
            RLog.fd(tag, message);

        }
    }

    public static void d(String tag, String message) {
        log(tag, message, 'd');
    }

    public static void e(String tag, String message) {
        log(tag, message, 'e');
    }

    public static void i(String tag, String message) {
        log(tag, message, 'i');
    }


    public static void setDebug(boolean isDebug) {

        RceLog.isDebug = isDebug;
    }

    public static void w(String tag, String message) {
        log(tag, message, 'w');
    }
}
