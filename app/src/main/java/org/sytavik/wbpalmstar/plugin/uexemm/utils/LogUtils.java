/*
 * Debug logging for the plug-in: messages go to logcat, and the "O" variants and oe also append to
 * a monthly text file on the SD card. Each logging method does nothing until DEBUG is true, which
 * setPackageName copies from BDebug.DEBUG while also naming the log file.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.base.BUtility;

public class LogUtils {
	/**
	 * Public and mutable, but setPackageName overwrites it, so a value set directly is lost on the
	 * next such call.
	 */
	public  static boolean DEBUG = false;
	public static final String TAG = "uexEMM";
	private static String packageName = "uexEMM";
	
	public static void logDebug(String msg) {
		if (DEBUG) {
			Log.i(TAG, msg);
		}
	}

	public static void logDebugO(String msg) {
		if (DEBUG) {
			writeToFile(msg);
		}
	}
	
	public static void logError(String msg) {
		if (DEBUG) {
			Log.e(TAG, msg);
		}
	}
	
	public static void logErrorO(String msg) {
		if (DEBUG) {
			Log.e(TAG, msg);
			writeToFile(msg);
		}
	}
	
	private static void writeToFile(String msg) {
		// Echoes to logcat first, so the message reaches logcat even when it is empty and the file
		// write is skipped.
		logDebug(msg);
		if (TextUtils.isEmpty(msg)) {
			return;
		}
		if(BUtility.sdCardIsWork()){
			String path = BUtility.getSdCardRootPath() + "widgetone/log/";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			// The name carries the year and month, so a new file starts each month, one per
			// package name.
			String fileNmae = "emm_log_"+SystemTime.getCurYearAndMonth()+"_" + packageName + ".txt";
			File f = new File (path+fileNmae);
			BufferedWriter bw = null;
			try {
				if (!f.exists()) {
					f.createNewFile();
				}
				// Opened in append mode; each entry starts with CRLF and the current time.
				bw = new BufferedWriter(new FileWriter(f, true));

				bw.write("\r\n"+SystemTime.getNowTime()+":"+msg);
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
	}
	
	/**
	 * Only the exception's class, message and cause reach the file, not its stack trace.
	 */
	public static void oe(String msg, Exception e) {
		if (DEBUG) {
			writeToFile(msg + " Exception: " + e.getClass().getName()
					+ " Details:" + e.getMessage() + " CauseBy: "
					+ e.getCause());
		}
	}

	public static void outputLogcatInfo(Context context) {
		if (DEBUG) {
			try {
				String logPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/AppCanDebug.log";
				ArrayList<String> cmdList = new ArrayList<>();
				cmdList.add("logcat");
				cmdList.add("-d");
				cmdList.add("-f");
				cmdList.add(logPath);
				String[] cmd = cmdList
						.toArray(new String[cmdList.size()]);
				// waitFor blocks the calling thread until logcat has dumped its buffer (-d) into
				// the file.
				Runtime.getRuntime().exec(cmd).waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void setPackageName(String packageName){
		LogUtils.packageName = packageName;
		DEBUG = BDebug.DEBUG;
	}
}
