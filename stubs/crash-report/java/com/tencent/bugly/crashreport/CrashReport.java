// Stand-in for the crash-report SDK's CrashReport: the real one sends crash reports to its maker's servers; this one keeps them on the device's log.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static final String TAG = "CrashReport";

    /** Logs uncaught exceptions before handing them on to the handler that was there before. */
    public static void initCrashReport(Context context, String appId, boolean debug) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous != null && previous.getClass().getName().startsWith(CrashReport.class.getName())) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Log.e(TAG, "crash in " + thread.getName(), error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }
}
