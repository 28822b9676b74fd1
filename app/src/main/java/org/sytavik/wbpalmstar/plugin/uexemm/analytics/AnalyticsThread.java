/*
 * Runs a background loop that gathers analytics with AnalyticsUtility.collectReportData. Depending
 * on the report strategy passed in, it either posts the data to the event report URL or appends it
 * to the "reportData" preference. Unsent data is carried between passes in that preference:
 * getReportData reads and clears it, and saveReportData writes data back unless the server answers
 * with status "success". Between passes the thread waits on its own monitor for INTERVAL_TIME ms,
 * which AlterAnalyTime shortens and notifies. finish stops the loop, stores one last collection
 * and closes the HTTP connection.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMURLMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.IPLocation;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;


public class AnalyticsThread extends Thread {
	/**
	 * AnalyticsAgent.endEvent publishes finished events into this map.
	 */
	public static HashMap<String, HashMap<String, Event>> sEventMap = new HashMap<String, HashMap<String, Event>>();
	public Context mContext = null;
	private EMMWWidgetData mCurWData;
	private int mReportStrategy;
	/**
	 * volatile so that finish, called from another thread, is seen by the loop.
	 */
	private volatile boolean mIsRun;
	public boolean strategyStartReport = false;
	public static boolean dialogShow = false;
	/**
	 * The wait between passes in ms. AlterAnalyTime switches it between 200 and 5000.
	 */
	public static int INTERVAL_TIME = 5000;
	public static final int uncommitted_audit = 0;
	public static final int committed_audit = 1;
	public static final int bind = 2;
	public static final int notNet = 3;

	public AnalyticsThread(Context context, EMMWWidgetData curWData,
			int reportStrategy) {

		mContext = context;
		mCurWData = curWData;
		mReportStrategy = reportStrategy;
		setName("AppCan-Analytics");
	}

	/**
	 * Reading clears the stored data. The caller then owns that data and must save it back if the
	 * send fails, otherwise it is lost.
	 */
	private String getReportData() {
		String tempData = SharedPrefUtils.getString(mContext, "app",
				"reportData", "");
		SharedPrefUtils.putString(mContext, "app",
				"reportData", "");
		return tempData;
	}

	private String getReportTime() {
		String time = SharedPrefUtils.getString(mContext, "app",
				"reportTime", null);
		return time;
	}

	/**
	 * param is the server response. oldData is stored again when param is empty, not JSON, or has
	 * a status other than "success". The returned status is null when param is empty, e.g.
	 * {"status":"fail"} returns "fail" and keeps the data.
	 */
	private String saveReportData(String oldData, String param) {
		String status = null;
		if (param != null && param.length() > 0) {
			try {
				JSONObject object = new JSONObject(param);
				status = object.getString("status");
				if (!"success".equals(status)) {
					saveReportData(oldData);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				saveReportData(oldData);
			}
		} else {
			saveReportData(oldData);
		}
		return status;

	}

	/**
	 * Appends data to the stored, not yet reported data.
	 * @param data 参数
	 * @return void 返回类型
	 */
	private void saveReportData(String data) {
		// Data is appended with no separator, and empty data is skipped.
		if (!TextUtils.isEmpty(data)) {
			String oldData = SharedPrefUtils.getString(mContext, "app",
					"reportData", "");
			SharedPrefUtils.putString(mContext, "app",
					"reportData", oldData + data);
			LogUtils.logDebug("oldData + data == " + oldData + data);
		}

	}

	private void setReportTime() {
		SharedPrefUtils.putString(mContext, "app",
				"reportTime", SystemTime.getNowTime());
	}

	public void finish() {
		mIsRun = false;
		String newpointsData = AnalyticsUtility.collectReportData(mCurWData);
		// A null response forces the final collection to be stored.
		saveReportData(newpointsData, null);
		EMMHttpURLConnection.close();
	}

	public void killMyPid() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				IPLocation.getIPLocation(mContext, mCurWData.m_appId);
			}
		});

		String oldData;
		String newpointsData;
		String result;
		mIsRun = true;
		try {
			while (mIsRun) {
				// Read on every pass, but only the daily strategy uses it.
				String time = getReportTime();
				
				// report strategy: 1 realtime, 2 daily, 3 wifi only, 0 on start, -2 store only
				switch (mReportStrategy) {
				case 1:
					LogUtils.logDebug("REPORT_STRATEGY_REALTIME");
					newpointsData = AnalyticsUtility.collectReportData(mCurWData);
					oldData = getReportData();
					// Fresh data comes first, followed by the stored data that getReportData just
					// cleared.
					newpointsData += oldData;
					if (newpointsData != null && newpointsData.length() != 0) {
						result = EMMHttpURLConnection
								.sendPostRequestByStream(
										mContext,
										mCurWData,
										EMMURLMgr.getUrlEventReport()
												+ EMMTokenUtils.getSoftToken(mContext,mCurWData),
										newpointsData).getResult();
						saveReportData(newpointsData, result);
						LogUtils.logDebug("REPORT_STRATEGY_REALTIME res == " + result);
					}
					break;
				case 2:
					LogUtils.logDebug("REPORT_STRATEGY_DAILY");
					newpointsData = AnalyticsUtility.collectReportData(mCurWData);
					oldData = getReportData();
					newpointsData += oldData;
					if (newpointsData != null && newpointsData.length() != 0) {
						// With no stored report time it sends at once and stamps the time only on
						// success. continue skips the wait, so the next pass starts immediately.
						if (time == null) {
							result = EMMHttpURLConnection
									.sendPostRequestByStream(
											mContext,
											mCurWData,
											EMMURLMgr.getUrlEventReport()
													+ EMMTokenUtils.getSoftToken(mContext,mCurWData),
											newpointsData).getResult();
							String s = saveReportData(newpointsData, result);
							if ("success".equals(s)) {
								setReportTime();
							}
							continue;

						} else {
							String nowtime = SystemTime.getNowTime();
							// Both strings are parsed as dates. More than 86400000 ms (24 hours)
							// since the last successful send triggers a send.
							Date d1 = new Date(time);
							Date d2 = new Date(nowtime);

							long diff = d2.getTime() - d1.getTime();
							if (diff > 86400000L) {
								result = EMMHttpURLConnection
										.sendPostRequestByStream(
												mContext,
												mCurWData,
												EMMURLMgr.getUrlEventReport()
														+ EMMTokenUtils.getSoftToken(mContext,mCurWData),
												newpointsData).getResult();
								String s = saveReportData(newpointsData, result);
								if ("success".equals(s)) {
									setReportTime();
								}
							} else {
								// Without a send, this stores the fetched data plus another
								// collection, so the data cleared by getReportData is kept.
								newpointsData += AnalyticsUtility.collectReportData(mCurWData);
								saveReportData(newpointsData);
								result = null;
							}
							LogUtils.logDebug("REPORT_STRATEGY_DAILY res == " + result);
						}
					}
					break;
				case 3:
					LogUtils.logDebug("REPORT_STRATEGY_WIFI");
					String name = NetworkUtils.getNetName(mContext);
					// Sends only when the network name is "WIFI". Otherwise each pass's collection
					// is stored for later.
					if ("WIFI".equals(name)) {
						newpointsData = AnalyticsUtility.collectReportData(mCurWData);
						oldData = getReportData();
						newpointsData += oldData;
						if (TextUtils.isEmpty(newpointsData)) {
							try {
								synchronized (this) {
									wait(INTERVAL_TIME);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							continue;
						} else {
							result = EMMHttpURLConnection
									.sendPostRequestByStream(
											mContext,
											mCurWData,
											EMMURLMgr.getUrlEventReport()
													+ EMMTokenUtils.getSoftToken(mContext,mCurWData),
											newpointsData).getResult();
							saveReportData(newpointsData, result);
							LogUtils.logDebug("REPORT_STRATEGY_WIFI res == " + result);
							// After a send, continue skips the common wait and starts the next
							// pass at once.
							continue;
						}

					} else {
						newpointsData = AnalyticsUtility.collectReportData(mCurWData);
						saveReportData(newpointsData, null);
					}
					break;
				case 0:
					// On the first pass this strategy sends only the stored data. After that each
					// pass only stores new collections.
					if (strategyStartReport == false) {
						LogUtils.logDebug("REPORT_STRATEGY_START");
						String data = getReportData();
						if (TextUtils.isEmpty(data)) {
							try {
								synchronized (this) {
									wait(INTERVAL_TIME);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							result = EMMHttpURLConnection
									.sendPostRequestByStream(
											mContext,
											mCurWData,
											EMMURLMgr.getUrlEventReport()
													+ EMMTokenUtils.getSoftToken(mContext,mCurWData),
											data).getResult();
							saveReportData(data, result);
							LogUtils.logDebug("REPORT_STRATEGY_START res == " + result);
						}
						strategyStartReport = true;
					} else {
						newpointsData = AnalyticsUtility.collectReportData(mCurWData);
						saveReportData(newpointsData, null);
					}
					break;

				case -2:
					// Strategy -2 never sends. It stores each collection, and continue skips the
					// common wait.
					newpointsData = AnalyticsUtility.collectReportData(mCurWData);
					saveReportData(newpointsData);
					continue;
				default:
					break;
				}

				try {
					// Ends early when AlterAnalyTime.fastAnalytics calls notify. An interrupt is
					// logged and the loop goes on unless mIsRun has been cleared.
					synchronized (this) {
						wait(INTERVAL_TIME);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			// Any other exception ends the loop and the thread.
			e.printStackTrace();
			LogUtils.oe("reportThreadException", e);
		}
	}

}
