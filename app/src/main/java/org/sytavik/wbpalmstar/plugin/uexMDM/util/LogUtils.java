/*
 * Wraps android.util.Log with static switches and also appends messages to monthly text files on
 * external storage. The static initializer turns on e, i, v and w only when a marker file exists
 * on mounted external storage, while d follows isDebugLog. o writes non-empty messages to file
 * when isLogOutput is set and storage is usable. oe formats an exception into one line and sends
 * it through o, and outputLogcatInfo dumps the current logcat buffer to a file in the external
 * storage root.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.sytavik.wbpalmstar.base.BUtility;

public class LogUtils {
    /**
     * Gates e, i, v and w; stays false unless the static initializer finds the marker file.
     */
    static boolean isLog = false;
    /**
     * Gates d only, and is true by default, so debug messages reach logcat without the marker
     * file.
     */
    static boolean isDebugLog = true;
    /**
     * When false, o still forwards to i but skips the file write.
     */
    static boolean isLogOutput = true;

    // Logging to logcat is enabled when the marker file exists on external storage
    static {
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            File filelog = new File(Environment.getExternalStorageDirectory(),
                    "appcandebug.txt");
            if (filelog.exists()) {
                isLog = true;
            }
        }
    }

    public static final String FILE_NAME = "appcandebug.txt";

    /**
     * Runs "logcat -d -f <path>", which writes the buffered log to AppCanDebug.log and exits, then
     * returns the process exit code from waitFor (0 on a normal run). If exec or waitFor throws,
     * the initial 1 is returned.
     */
    public static int outputLogcatInfo(Context context) {
        int isSuccess = 1;
        try {
            String logPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/AppCanDebug.log";
            ArrayList<String> cmd = new ArrayList<String>();
            cmd.add("logcat");
            cmd.add("-d");
            cmd.add("-f");
            cmd.add(logPath);
            Process logcatProcess = Runtime.getRuntime().exec(
                    cmd.toArray(new String[cmd.size()]));
            isSuccess = logcatProcess.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public static void d(String tag, String log) {
        if (isDebugLog) {
            Log.d(tag, log);
        }
    }

    public static void e(String tag, String log) {
        if (isLog) {
            Log.e(tag, log);
        }
    }

    public static void oe(String tag, Exception ex) {
        // A null message or cause appears as the text "null", e.g. "getHttpClient Exception:
        // java.io.IOException Details:null CauseBy: null".
        String content = tag + " Exception: " + ex.getClass().getName()
                + " Details:" + ex.getMessage() + " CauseBy: "
                + ex.getCause();
        o(content);
    }

    public static void i(String tag, String log) {
        if (isLog) {
            Log.i(tag, log);
        }
    }

    public static void v(String tag, String log) {
        if (isLog) {
            Log.v(tag, log);
        }
    }

    public static void w(String tag, String log) {
        if (isLog) {
            Log.w(tag, log);
        }
    }

    /**
     * The logcat copy under tag "mdmlog" appears only when isLog is on. The file copy needs
     * isLogOutput, non-empty contents and BUtility.sdCardIsWork.
     */
    public static void o(String contents) {
        i("mdmlog", contents);
        if(!isLogOutput){
            return;
        }
        if (TextUtils.isEmpty(contents) || !BUtility.sdCardIsWork()) {
            return;
        }
        String pathDir = BUtility.getSdCardRootPath() + "widgetone/log/";
        File file = new File(pathDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The name changes with getCurYearAndMonth, so entries from different months land in
        // different files.
        String fileName = "mdm_log_" + getCurYearAndMonth() + ".txt";
        File timeFile = new File(pathDir + fileName);
        BufferedWriter bw = null;
        try {
            if (!timeFile.exists()) {
                timeFile.createNewFile();
            }
            // Opens in append mode. Each entry is a carriage return, the timestamp, another
            // carriage return, then the message.
            bw = new BufferedWriter(new FileWriter(timeFile, true));
            bw.write("\r" + getNowTime() + "\r" + contents);
            bw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getCurYearAndMonth() {
        Time t = new Time();
        t.setToNow();

        int year = t.year;
        // Time.month counts from 0, so adding 1 gives the calendar month. There is no zero
        // padding, so the file suffix ends in "_3" rather than "_03".
        int month = t.month + 1;
        return year + "_" + month;
    }

    public static String getNowTime() {
        Time t = new Time();
        t.setToNow();

        int year = t.year;
        int month = t.month + 1;
        int day = t.monthDay;
        int minute = t.minute;
        int hour = t.hour;
        int second = t.second;
        // Fields are not zero-padded, so five seconds past 9:05 reads "9:5:5".
        return year + "-" + month + "-" + day + " " + hour + ":" + minute
                + ":" + second;
    }

}
