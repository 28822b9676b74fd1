/*
 * Records analytics data into static structures shared with other code, and only does so while
 * EMMAgent's app status has startReport set. Events are keyed first by a caller key and then by
 * "eventId;label". setEvent records are kept in per-key lists, and page entries and exits go into
 * two lists. Most recording methods first call AlterAnalyTime.fastAnalytics so the report threads
 * run on the short interval. The singleton instance tracks foreground and background timestamps,
 * adds up foreground seconds into shared preferences, and restarts the root widget after a long
 * background spell. getError builds a crash report from logcat, and clear stops the report thread
 * and the interval switcher.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.StringUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;

public class AnalyticsAgent {
	/**
	 * AlterAnalyTime synchronizes on these two thread objects and notifies them, so they must be
	 * the objects the report loops wait on.
	 */
	public static AnalyticsThread analyticsThread = null;
	public static SubWidgetAnalyticsThread subWidgetReportThread = null;
	public static HashMap<String, ArrayList<String>> sShowViewListMap = new HashMap<String, ArrayList<String>>();
	/**
	 * Maps a caller key to an inner map from "eventId;label" to its Event.
	 */
	public static HashMap<String, HashMap<String, Event>> sEventMap = new HashMap<String, HashMap<String, Event>>();
	/**
	 * Entries are {name, section, time, page, appStatus}. endViewList entries are {name, page,
	 * time}.
	 */
	public static List<String[]> startViewList = new ArrayList<String[]>();
	public static List<String[]> endViewList = new ArrayList<String[]>();
	/**
	 * Millisecond timestamps. Zero means the event has not happened yet.
	 */
	private long m_appBecomeActiveTime;
	private long m_appBecomeBackgroundTime = 0;

	/**
	 * Accumulated foreground time in whole seconds.
	 */
	private long m_currentAppTime;
	private static AnalyticsAgent sAnalyticsAgent;
	public int m_status = -1;

	public String certificatePsw = null;

	/**
	 * Gets or creates the Event for eventId and label. A repeated begin reuses it: it increments
	 * m_clickNum, overwrites the begin time so endEvent measures from the latest begin, and
	 * replaces the parameter string.
	 */
	public static void beginEvent(String key, String eventId, String label,
			String jsonParam) {
		if(EMMAgent.getAppStatus().startReport){
			Map<String, String> map = StringUtils.jsonStrToMap(jsonParam);
			HashMap<String, Event> map2 = sEventMap.get(key);
			if (map2 == null) {
				map2 = new HashMap<String, Event>();
				sEventMap.put(key, map2);
			}
			Event event = map2.get(eventId + ";" + label);
			if (event == null) {
				event = new Event();
				map2.put(eventId + ";" + label, event);
			}
			event.m_type = 3;
			event.m_beginTime_int = System.currentTimeMillis();
			event.m_clickNum++;
			event.m_dict = AnalyticsUtility.getMapToString(map);
		}
		
	}

	/**
	 * Computes whole seconds since the last begin, e.g. begin at 1000 ms and end at 3500 ms gives
	 * 2. It then publishes the whole inner map into AnalyticsThread.sEventMap. An end without a
	 * matching begin records nothing.
	 */
	public static void endEvent(String key, String eventId, String label) {
		if(EMMAgent.getAppStatus().startReport){
			AlterAnalyTime.getInstance().fastAnalytics();
			HashMap<String, Event> map2 = sEventMap.get(key);
			if (map2 != null) {
				Event event = map2.get(eventId + ";" + label);
				if (event != null) {
					synchronized (map2) {
						event.m_totalTime = (System.currentTimeMillis() - event.m_beginTime_int) / 1000;
						map2.put(eventId + ";" + label, event);
						AnalyticsThread.sEventMap.put(key, map2);
					}

				}
			}
		}
		
	}

	public static String getError(Context ctx) {
		boolean isCorrect = false;
		boolean hasLogTitle = false;
		String errorReport = "";
		Process process = null;
		BufferedReader bufferedReader = null;
		try {
			String pkgName = ctx.getPackageName();
			ArrayList<String> progs = new ArrayList<String>();
			progs.add("logcat");
			progs.add("-d");
			progs.add("-v");
			progs.add("time");
			progs.add("-s");
			progs.add("AndroidRuntime:E");
			progs.add("-p");
			progs.add(pkgName);
			String[] args = progs.toArray(new String[progs.size()]);
			// -d makes logcat dump the current buffer and exit, so the loop below ends once it has
			// read everything. -s AndroidRuntime:E keeps only error lines from that tag.
			process = Runtime.getRuntime().exec(args);
			bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()), 1024);
			String line;
			String tempLauEr = "";
			String nowTime = null;
			Time time = new Time();
			time.setToNow();
			line = bufferedReader.readLine();
			while (line != null) {
				if (line.indexOf("------- beginning") > 0) {

				} else {
					// In "-v time" format each line starts with a timestamp and "tag(pid):".
					// nowTime takes the first such line's text before the first "." and prefixes
					// the current year, keeping the timestamp to whole seconds.
					if (line.indexOf("):") > 0) {
						int index = line.indexOf(")");
						if (nowTime == null) {

							String timpe = line.substring(0, index);
							int intdex = timpe.indexOf(".");
							nowTime = time.year + "-" + line.substring(0, intdex);
						}
						// index + 2 skips past "):" so only the message text remains.
						line = line.substring(index + 2);// 截取时间
					}
					// Lines with this text are left out of the body but still count for the two
					// checks below.
					if (line.indexOf("thread attach failed") < 0) {
						tempLauEr += line + "\n";
					}
					// A report is built only if some line contains "exception" in any case and
					// some line contains the package name.
					if (!hasLogTitle) {
						String lineL = line.toLowerCase();
						if (lineL.indexOf("exception") >= 0) {
							hasLogTitle = true;
						}
					}

					if (!isCorrect) {
						if (line.indexOf(pkgName) >= 0) {
							isCorrect = true;
						}
					}
				}
				line = bufferedReader.readLine();
			}
			if (tempLauEr.length() > 0) {
				if (hasLogTitle) {
					if (isCorrect) {
						PackageManager pm;
						try {
							pm = ctx.getPackageManager();
							PackageInfo packageInfo = pm.getPackageInfo(
									ctx.getPackageName(), PackageManager.GET_CONFIGURATIONS);
							String mobileType = Build.MODEL;
							String systemVersion = "Android " + Build.VERSION.RELEASE;
							// The fields are joined with ";" and the collected lines are wrapped
							// in braces.
							errorReport = "5" + ";" + nowTime + ";"
									+ packageInfo.versionName + ";" + mobileType + ";"
									+ systemVersion + ";{" + tempLauEr + "}";
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}

				}
			}

			// clear the log buffer so the same crash is not reported again
			try {
				Runtime.getRuntime().exec("logcat -c");
			} catch (Exception e) {
			}
		} catch (Exception e) {
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception e) {
				}
			}
			if (process != null) {
				process.destroy();
			}
		}

		return errorReport;
	}

	/**
	 * ctx is not used. The instance is created on the first call.
	 */
	public static AnalyticsAgent getInstance(Context cxt) {
		if (sAnalyticsAgent == null) {
			sAnalyticsAgent = new AnalyticsAgent();
		}
		return sAnalyticsAgent;
	}

	/**
	 * Appends a record "2;eventId;time;[params]" to the key's list, holding the list's lock while
	 * adding.
	 */
	public static void setEvent(String key, String eventId, String jsonStr) {
		if(EMMAgent.getAppStatus().startReport){
			Map<String, String> map = StringUtils.jsonStrToMap(jsonStr);
			AlterAnalyTime.getInstance().fastAnalytics();
			ArrayList<String> list = sShowViewListMap.get(key);
			if (list == null) {
				list = new ArrayList<String>();
				sShowViewListMap.put(key, list);
			}
			synchronized (list) {
				String time = SystemTime.getNowTime();
				list.add("2" + ";" + eventId + ";" + time + ";["
						+ AnalyticsUtility.getMapToString(map) + "]");
			}
		}
	}

	/**
	 * @Description: UI上停止生实时统计
	 * @return void 返回类型
	 */

	public void clear() {
		if (analyticsThread != null) {
			try {
				// finish runs before interrupt so the last collected data is saved before the
				// thread stops.
				analyticsThread.finish();
				analyticsThread.interrupt();
				analyticsThread = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		AlterAnalyTime.finish();
	}

	/**
	 * @Description: AppBecomeActiveTime初始化
	 * @return void 返回类型
	 */

	public void initAppOnlineTime() {
		if(EMMAgent.getAppStatus().startReport){
			AlterAnalyTime.getInstance().fastAnalytics();
			// Only the first call sets the time. setAppBecomeActive overwrites it on each
			// activation.
			if (m_appBecomeActiveTime == 0) {
				m_appBecomeActiveTime = System.currentTimeMillis();
			}
			LogUtils.logDebug("initAppOnlineTime==" + m_appBecomeActiveTime);
		}
	}

	/**
	 * @Description: 应用激活时
	 * @param ctx 参数
	 * @return void 返回类型
	 */

	public void setAppBecomeActive(Context ctx) {
		if(EMMAgent.getAppStatus().startReport){
			AlterAnalyTime.getInstance().fastAnalytics();
			m_appBecomeActiveTime = System.currentTimeMillis();
			if (m_appBecomeBackgroundTime != 0) {
				long diffBackWithActive = m_appBecomeActiveTime
						- m_appBecomeBackgroundTime;
				// 1800000 ms is 30 minutes. A longer background spell re-runs widgetStartup for
				// the root widget with the plugin's callback handler.
				if (diffBackWithActive > 1800000L) {
					EMMAgent.getInstance().widgetStartup(
							ctx,
							EMMAgent.s_rootWgt,
							EMMAgent.getInstance().getEUExEMMInstance().cbHandler,
							true, null);
				}
			}
			LogUtils.logDebug("setAppBecomeActive==" + m_appBecomeActiveTime);
		}
	}

	/**
	 * @Description: 在变为后台时设置时间
	 * @param ctx 参数
	 * @return void 返回类型
	 */

	public void setAppBecomeBackground(Context ctx) {
		if(EMMAgent.getAppStatus().startReport){
			AlterAnalyTime.getInstance().fastAnalytics();
			m_appBecomeBackgroundTime = System.currentTimeMillis();
			// Adds the seconds spent active, e.g. active at 10000 ms and background at 75500 ms
			// adds 65. The running total is persisted as appTotalTime.
			m_currentAppTime += (m_appBecomeBackgroundTime - m_appBecomeActiveTime) / 1000;
			if (ctx != null) {
				SharedPrefUtils.putLong(ctx, "app", "appTotalTime",
						m_currentAppTime);
				LogUtils.logDebug("setAppBecomeBackground m_currentAppTime  ==" + m_currentAppTime);
			}
		}
		
	}

	/**
	 * @Description: 启动页面推出
	 * @param name 参数
	 * @return void 返回类型
	 */
	public void setEndView(String name, int page) {
		if(EMMAgent.getAppStatus().startReport){
			// Unlike setStartView, an empty name is ignored rather than defaulted.
			if (!TextUtils.isEmpty(name)) {
				AlterAnalyTime.getInstance().fastAnalytics();
				String[] start = new String[] { name, String.valueOf(page), SystemTime.getNowTime() };
				LogUtils.logDebug("setEndView == " + name);
				synchronized (endViewList) {
					endViewList.add(start);
				}
			}
		}
		
	}

	/**
	 * @Description: 启动页面进入
	 * @param name 参数
	 * @return void 返回类型
	 */
	public void setStartView(String name, String section, int page, int appStatus) {
		if(EMMAgent.getAppStatus().startReport){
			AlterAnalyTime.getInstance().fastAnalytics();
			String[] start = new String[5];
			// Defaults: an empty name becomes "application" and an empty section becomes the name.
			start[0] = TextUtils.isEmpty(name) ? "application" : name;
			start[1] = TextUtils.isEmpty(section) ? start[0] : section;
			start[2] = SystemTime.getNowTime();
			start[3] = String.valueOf(page);
			start[4] = String.valueOf(appStatus);
			LogUtils.logDebug("setStartView == " + name + "==" + section);
			synchronized (startViewList) {
				startViewList.add(start);
			}
		}
		
	}

}
