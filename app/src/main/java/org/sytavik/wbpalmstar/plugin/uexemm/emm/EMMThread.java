/*
 * Runs EMM server work on a background thread, with the kind of work chosen by an integer thread
 * type fixed through static factory methods that also set the request body, certificate info,
 * header and app VO before the thread starts. run() sends one request per type and hands the
 * response string to the handler with a numeric callback code. The startup-report type posts
 * widget data up to three times, parses the reply and acts on it: erasing data, toggling the push
 * service, offering upgrades, checking widget status, disabling plugins and windows, and starting
 * analytics threads. A static context, a static ack receiver and a static URL-init flag are shared
 * by all instances. An upgrade offer can park this thread in wait() until its flag is cleared and
 * the monitor is notified, or the thread is interrupted.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.SubWidgetAnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.QueryUserCertDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMURLMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.HttpRequestHeadVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.HttpRequrstResultVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.WidgetStartUpVO;
import org.sytavik.wbpalmstar.plugin.uexemm.upgrade.widgetpatch.WidgetPatchUpdate;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.DeviceInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HttpMatchUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SafetyVerify;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMAppVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * Each instance performs exactly one job, picked by mThreadType in run(); fields other than the
 * context, handler and widget data are filled by whichever factory created it.
 */
public class EMMThread extends Thread {

	/**
	 * Static and overwritten by every constructor, so stopSelf() unregisters through the context
	 * of the most recently built thread.
	 */
	private static Context mContext;
	/**
	 * At most one registered receiver at a time: widgetStartupThread unregisters the previous one
	 * through stopSelf() before creating a new one.
	 */
	private static BroadcastReceiver mReceiver;
	private EUExEMM.EMMHandler mHandler;
	private AppCanCertVO mCertInfo;
	private boolean isAutoReport;
	/**
	 * Set before showing upgrade UI and re-checked under this object's monitor, so clearing it
	 * before the synchronized block is reached avoids the wait entirely.
	 */
	private boolean isWaitingForUpdate = false;
	/**
	 * Request body for the POST-based thread types; left null by getGetDataThread and
	 * getGetCertDataThread.
	 */
	private JSONObject mJsonData;
	private int mThreadType;
	/**
	 * Static guard so EMMURLMgr.initUrl runs only on the first construction in the process, using
	 * the hosts derived from that first context.
	 */
	private static boolean urlHasInit = false;
	private String mAppId;
	private EMMWWidgetData mCurWData;

	/**
	 * Extra header data; only thread type 15 passes it to the HTTP call.
	 */
	private HttpRequestHeadVO headVO;
	/**
	 * Chooses the URL base: serviceType 0 uses EMMURLMgr's full URLs, any other value uses the
	 * grid host built from jwtKey plus an EMMURLMgr suffix.
	 */
	private EMMAppVO emmAppVO;
	/**
	 * Private so instances come only from the static factories; curWData must not be null because
	 * its m_appId is read here.
	 */
	private EMMThread(Context context, EUExEMM.EMMHandler handler,
					  EMMWWidgetData curWData, int threadType) {
		if (!urlHasInit) {
			EMMURLMgr.initUrl(EMMUtils.getEMMHost(context), EMMUtils.getAnalyticsHost());
			urlHasInit = true;
		}
		mThreadType = threadType;
		mContext = context;
		mHandler = handler;
		mAppId = curWData.m_appId;
		mCurWData = curWData;
	}

	/**
	 * Returns a VO with status true unless the app is force-connected and the report status is
	 * "error"; then the exit dialog may be shown and the VO carries the hint text with status
	 * false. An empty hint or the literal "error" is replaced by the localized exit_message_appid
	 * string.
	 */
	private CheckWidgetVO checkEmmStatus(EMMStartReportResVO widgetStatus,
			int verifyStatus) {
		CheckWidgetVO checkWidgetVO = new CheckWidgetVO();
		if (EMMAgent.getAppStatus().isForceConnected) {
			String closeHints;
			if ("error".equals(widgetStatus.status)) {
				if (TextUtils.isEmpty(widgetStatus.closeHints)
						|| widgetStatus.closeHints
								.equalsIgnoreCase("error")) {
					closeHints = EUExUtil.getString("exit_message_appid");
				} else {
					closeHints = widgetStatus.closeHints;
				}
				handleReportStatusError(mContext, mCurWData,
						closeHints, verifyStatus);
				checkWidgetVO.status = false;
				checkWidgetVO.info = closeHints;
			}
		} else {
			LogUtils.logDebug("EMM MainWidgetReport Verify Cancelled ===Error Network");
		}
		return checkWidgetVO;
	}
	
	/**
	 * Shows the MAM failure dialog only when force-connected, and even then skips it when
	 * verifyStatus is -3 unless the config's isExitApp is true; without force-connect the failure
	 * is only logged and the app continues.
	 */
	private void checkIsForceConnected (Context ctx,int verifyStatus,String response) {
		if (EMMAgent.getAppStatus().isForceConnected) {
			if (-3 != verifyStatus
					|| EMMAgent.getEMMConfig().isExitApp) {
				EmmDialog.showMAMFail(ctx,response,mHandler,mCurWData,isAutoReport);
			}
		} else {
			LogUtils.logError("Emm Verify fail, but ForceConnected: false.So you can enter the app.");
			LogUtils.logDebugO("Emm Verify fail, but ForceConnected: false.So you can enter the app.");
		}
	}

	/**
	 * When root checking is on and the device is rooted, shows the exit dialog, pauses 5000 ms,
	 * then kills the own process, so nothing after this call runs on a rooted device.
	 */
	private void checkRoot() {
		if (EMMAgent.getAppStatus().checkRoot
				&& DeviceInfo.deviceBeRoot()) {
			EmmDialog
					.showExitAppDialog(
							mContext,
							mCurWData,
							EUExUtil.getString("plugin_uexemm_not_root_prompt"));
			try {
				// An interrupt (for example from finish()) only cuts the pause short; the process
				// is still killed afterwards.
				Thread.sleep(5 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
		}
	}

	/**
	 * Acts only when widgetStatus is "000"; otherwise the returned VO keeps status true. The hint
	 * may embed URLs: with closeHints "text U", where U is the last URL found, url becomes U and
	 * the message becomes "text " with U removed.
	 */
	private CheckWidgetVO checkWidgetStatus(EMMStartReportResVO widgetStatus,
			int verifyStatus) {
		CheckWidgetVO checkStatus = new CheckWidgetVO();
		if ("000".equals(widgetStatus.widgetStatus)) {
			String closeHints;
			String url = "";
			if (TextUtils.isEmpty(widgetStatus.closeHints)
					|| widgetStatus.closeHints
							.equalsIgnoreCase("error")) {
				closeHints = EUExUtil.getString("exit_message_server");
			} else {
				// Only the last URL found is split off; earlier ones stay in the message text.
				LinkedList<String> urls = HttpMatchUtils
						.getUrlFromString(widgetStatus.closeHints);
				if (urls.size() == 0) {
					closeHints = widgetStatus.closeHints;
				} else {
					url = urls.getLast();
					closeHints = widgetStatus.closeHints
							.replace(url, "");
				}
			}
			handleReportStatusError(mContext, mCurWData,
					closeHints, url, verifyStatus);
			checkStatus.status = false;
			checkStatus.info = closeHints;
		}
		return checkStatus;
	}

	/**
	 * Builds a thread carrying certificate info but no request body.
	 */
	public static EMMThread getGetCertDataThread(Context context,
			EUExEMM.EMMHandler handler, EMMWWidgetData curWData, int threadType,
			AppCanCertVO certInfo) {
		LogUtils.logDebug("getGetCertDataThread");
		EMMThread thread = new EMMThread(context, handler, curWData,
				threadType);
		thread.mCertInfo = certInfo;
		return thread;
	}

	/**
	 * Builds a thread with no body, certificate info, header or app VO.
	 */
	public static EMMThread getGetDataThread(Context context,
			EUExEMM.EMMHandler handler, EMMWWidgetData curWData, int threadType) {
		LogUtils.logDebug("getGetDataThread");
		return new EMMThread(context, handler, curWData, threadType);
	}

	/**
	 * Shortest POST factory; supplies an empty AppCanCertVO and continues down the overload chain.
	 */
	public static EMMThread getPostThread(Context context,
			EUExEMM.EMMHandler handler, EMMWWidgetData curWData, int threadType,
			JSONObject json) {
		return getPostThread(context, handler, curWData, threadType, json,
				new AppCanCertVO());
	}

	/**
	 * Unlike the other overloads, this one passes null for the app VO, so only URL getters that
	 * check for null can be used with such a thread.
	 */
	public static EMMThread getPostThread(Context context,
										   EUExEMM.EMMHandler handler, EMMWWidgetData curWData, int threadType,
										   JSONObject json,HttpRequestHeadVO headVO) {
		return getPostThread(context, handler, curWData, threadType, json,
				new AppCanCertVO(),headVO,null);
	}

	/**
	 * Supplies a fresh EMMAppVO, whose serviceType decides between the default and the grid host.
	 */
	public static EMMThread getPostThread(Context context,
			EUExEMM.EMMHandler handler, EMMWWidgetData curWData, int threadType,
			JSONObject json, AppCanCertVO certInfo) {
		return getPostThread(context, handler, curWData, threadType, json,
				certInfo, new EMMAppVO());
	}

	/**
	 * Supplies a header VO built from two empty strings.
	 */
	public static EMMThread getPostThread(Context context,
										   EUExEMM.EMMHandler handler, EMMWWidgetData curWData, int threadType,
										   JSONObject json, AppCanCertVO certInfo, EMMAppVO appVO) {
		return getPostThread(context, handler, curWData, threadType, json,
				certInfo, new HttpRequestHeadVO("",""), appVO);
	}

	/**
	 * Terminal factory: every other getPostThread overload ends here, storing body, certificate,
	 * header and app VO on the new thread.
	 */
	public static EMMThread getPostThread(Context context,
			EUExEMM.EMMHandler handler, EMMWWidgetData curWData, int threadType,
			JSONObject json, AppCanCertVO certInfo,HttpRequestHeadVO headVO,EMMAppVO emmAppVO) {
		LogUtils.logDebug("getPostThread");
		EMMThread thread = new EMMThread(context, handler, curWData,
				threadType);
		thread.mJsonData = json;
		thread.mCertInfo = certInfo;
		thread.headVO = headVO;
		thread.emmAppVO = emmAppVO;
		return thread;
	}

	/**
	 * Same host rule as emmAppVO: serviceType 0 uses the full default URL, otherwise the grid host
	 * for jwtKey plus the login-property suffix.
	 */
	private String getUrlGetLoginProperty(Context context, EMMAppVO appVO) {
		String result;
		if(appVO.serviceType == 0){
			result = EMMURLMgr.getUrlGetLoginProperty();
		} else{
			result = EMMUtils.getGridHost(context,appVO.jwtKey) + EMMURLMgr.getUrlGetLoginPropertySuffix();
		}
		return result;
	}

	private String getUrlLogin(Context context, EMMAppVO appVO) {
		String result;
		if(appVO.serviceType == 0){
			result = EMMURLMgr.getUrlLogin();
		} else{
			result = EMMUtils.getGridHost(context,appVO.jwtKey) + EMMURLMgr.getUrlLoginSuffix();
		}
		return result;
	}

	private String getUrlLogout(Context context, EMMAppVO appVO) {
		String result;
		if(appVO.serviceType == 0){
			result = EMMURLMgr.getUrlLogout();
		} else{
			result = EMMUtils.getGridHost(context,appVO.jwtKey) + EMMURLMgr.getUrlLogoutSuffix();
		}
		return result;
	}

	/**
	 * Tolerates a null app VO, falling back to the default start-report URL just as serviceType 0
	 * does.
	 */
	private String getUrlStartReport(Context context,EMMAppVO appVO) {
		if(appVO != null && appVO.serviceType != 0 ){
			return EMMUtils.getGridHost(context,appVO.jwtKey) + EMMURLMgr.getUrlStartReportSuffix();
		}
		return EMMURLMgr.getUrlStartReport();

	}

	/**
	 * Variant with no URL; passes an empty string so the dialog has no link.
	 */
	private void handleReportStatusError(Context ctx, EMMWWidgetData wData, String message,int verifyStatus) {
		handleReportStatusError(mContext, wData, message, "", verifyStatus);
	}

	/**
	 * Same -3 / isExitApp rule as checkIsForceConnected decides whether the exit dialog appears.
	 */
	private void handleReportStatusError(Context ctx, EMMWWidgetData wData, String message,String url,int verifyStatus) {
		if (-3 != verifyStatus || EMMAgent.getEMMConfig().isExitApp) {
			EmmDialog.showExitAppDialog(mContext,wData,message,url);
		}
	}

	/**
	 * Offers an upgrade when a new app URL exists, forceUpdate or needConfirm is anything other
	 * than "false", and the config allows upgrades for the current mode (auto or manual). For
	 * example, forceUpdate "false" with needConfirm "true" still proceeds. The thread then blocks
	 * until the flag is cleared and it is woken or interrupted.
	 */
	private void mainWidgetCheckUpdate(Context ctx, EMMStartReportResVO startReportResVO) {
			boolean isShowUpgrade = isAutoReport ? EMMAgent.getEMMConfig().isShowUpgradeAuto : EMMAgent.getEMMConfig().isShowUpgradeManual;
			if (!TextUtils.isEmpty(startReportResVO.newAppUrl) && (!"false".equals(startReportResVO.forceUpdate) || !"false".equals(startReportResVO.needConfirm)) && isShowUpgrade) {
				isWaitingForUpdate = true;
				GrayRelease.saveGrayReleaseStrategyId(ctx, startReportResVO, mCurWData.m_appId);
				// Patch packages go through WidgetPatchUpdate only when patch updates are enabled;
				// if they are not, the flag is cleared so the wait below is skipped.
				if ("patch".equals(startReportResVO.pkgType)) {
					if (EMMAgent.getAppStatus().isPatchUpdate) {
						WidgetPatchUpdate.updateWidget(ctx, startReportResVO, this, mHandler,mCurWData);
					} else {
						LogUtils.logDebugO("emm patch updata, but isPatchUpdate is false!");
						isWaitingForUpdate = false;
					}
				} else {
					EmmDialog.showNewAppDialog(ctx, startReportResVO, this, mCurWData);
				}
				// wait() is called without a loop, so a single notify or an interrupt from
				// finish() ends the block and startup processing continues.
				synchronized (this) {
					if (isWaitingForUpdate) {
						LogUtils.logDebugO("waitingForWidgetUpdateFiles");
						try {
							this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
	}

	/**
	 * Reports the startup result to JS: callback 22 for an automatic report, 23 for a manual one.
	 * The payload is {"status":"ok"} when errorCode is 0; otherwise it is "fail" with the error
	 * code and the raw result as errorInfo.
	 */
	private void mainWidgetStartReportComplete(boolean isAutoReport, WidgetStartUpVO widgetStartUpVO) {
		JSONObject re = new JSONObject();
		int callBackType = isAutoReport ? 22 : 23;
		try {
			int errorCode = widgetStartUpVO.getErrorCode();
			if (errorCode == 0) {
				re.put("status", "ok");
			} else {
				re.put("status", "fail");
				JSONObject info = new JSONObject();
				info.put("errorCode", errorCode);
				info.put("errorInfo", widgetStartUpVO.getResult());
				re.put("info", info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtils.logDebug("mainWidgetStartReportComplete");
		EMMAgent.getInstance().getEUExEMMInstance().onJsCallback(callBackType,re.toString());
	}

	/**
	 * Returns 1 after normal handling, 2 when local data was erased, and 0 when the response was
	 * empty and fewer than three tries have been made, which makes widgetStartup retry. Trace:
	 * empty replies on tries 1 and 2 return 0; on try 3 autoGetSoftTokenFlag is 3, so the failure
	 * dialog rule runs and 1 is returned.
	 */
	private int parseStartReportResult(Context context, WidgetStartUpVO widgetStartUpVO, String requestParam, String url, int autoGetSoftTokenFlag) {
		int re = 1;
		EMMStartReportResVO startReportResVO = null;
		String response = widgetStartUpVO.getResult();
		int verifyStatus = widgetStartUpVO.getErrorCode();
		if (!TextUtils.isEmpty(response)) {
			try {
				// Parsing happens only for a status EMMUtils accepts as success; otherwise
				// startReportResVO stays null and the failure branch below runs.
				if(EMMUtils.isWidgetStartRepotSuccess(verifyStatus)){
					startReportResVO = EMMDataMgr.parseStartReportJsonResult(response);
				}
				boolean isParseSuccess = startReportResVO != null;
				// The raw response is saved whether or not parsing succeeded.
				EMMUtils.saveWidgetReportResult(context, mCurWData, response);
				if (isParseSuccess) {
					// An erase order skips all other handling of the report.
					if ("true".equals(startReportResVO.eraseData)) { // 清除数据
						EmmDialog
								.showEraseDataDialog(
										context,
										EUExUtil.getString("plugin_uexemm_erase_data_msg"));
						int errorType;
						// The copyAssetsFinish flag is read before the main app data is erased and
						// written back afterwards, so its value survives the erase.
						if (mCurWData.m_wgtType == 0) {
							boolean isCopyFinish = SharedPrefUtils.getBoolean
									(mContext,"widgetOneConfig","copyAssetsFinish",false);
							FileUtils.eraseMainAppData(context,mCurWData.m_widgetPath);
							SharedPrefUtils.putBoolean(mContext,"widgetOneConfig","copyAssetsFinish",isCopyFinish);
							errorType = 28;
						} else {
							FileUtils.eraseSubAppData(context,mCurWData.m_appId);
							errorType = 29;
						}
						SharedPrefUtils.putString(mContext, "app", "erased_data_flg",
								"true");
						// The handler gets errorType 28 for the main widget or 29 for a sub
						// widget, delivered after 3000 ms.
						mHandler.sendMessageDelayed(mCurWData.m_appId,errorType,3000);
						// Returning 2 makes widgetStartup skip the completion callback.
						re = 2;
					} else {
						SharedPrefUtils.putString(mContext, "app", "erased_data_flg",
								"false");
						SharedPrefUtils.putBoolean(mContext, "app", "enableScreenshot",
								startReportResVO.enableScreenShot);
						EMMUtils.saveWidgetStatus(context, startReportResVO, requestParam, url, mCurWData);
						// A failed status check replaces the result with the hint text and skips
						// every remaining step for this report.
						CheckWidgetVO checkWidgetVO = checkEmmStatus(
								startReportResVO, verifyStatus);
						if (!checkWidgetVO.status) {
							widgetStartUpVO.setResult(checkWidgetVO.info);
						} else {
							// Preferences file name: "saveData" for the main widget; sub widgets
							// append their app id, so app id "A1" gives "saveDataA1".
							String key1 = "saveData";
							if (mCurWData.m_wgtType != 0) {
								key1 += mCurWData.m_appId;
							}
							if (mCurWData.m_wgtType == 0) {
								// When push is disabled in the app status, the server value is
								// forced to "0" before it is stored.
								if (!EMMAgent.getAppStatus().widgetPush) {
									startReportResVO.pushMes = "0";
								}
								SharedPrefUtils.putString(mContext, key1,
										"pushMes", startReportResVO.pushMes);
								// The local push setting defaults to the server value when it has
								// never been stored.
								String localPushStatus = SharedPrefUtils
										.getString(mContext, key1,
												"localPushMes",
												startReportResVO.pushMes);
								// Push is on only when both server and local values are "1"; the
								// push service then receives type 1, otherwise 0.
								boolean isOpenPush = "1"
										.equals(startReportResVO.pushMes)
										&& "1".equals(localPushStatus);
								int unbindFlag = 0;
								if (isOpenPush) {
									unbindFlag = 1;
								}
								// The push service class is loaded by name; if it is absent,
								// Class.forName throws and the outer catch treats the report as a
								// network failure.
								Intent serviceIntent = new Intent(context,
										Class.forName("org.sytavik.wbpalmstar.platform.push.PushService"));
								serviceIntent.putExtra(
										"type", unbindFlag);
								context.startService(serviceIntent);
							}
							if (mCurWData.m_wgtType == 0) {
								// This update check can block the thread inside
								// mainWidgetCheckUpdate until the upgrade flow releases it.
								if (EMMAgent.getAppStatus().appUpdate) {
									mainWidgetCheckUpdate(context,
											startReportResVO);
								}
								// The status check needs both the static checkAppStatus switch and
								// the app status's widgetStatus flag.
								if (EMMAgent.checkAppStatus) {
									if (EMMAgent.getAppStatus().widgetStatus) {
										CheckWidgetVO checkWidgetVO1 = checkWidgetStatus(
												startReportResVO, verifyStatus);
										if (!checkWidgetVO1.status) {
											widgetStartUpVO
													.setResult(checkWidgetVO1.info);
										}
									}
								}
							} else {
								subWidgetCheckUpdate(context, response,
										startReportResVO, verifyStatus);
							}
							LogUtils.logDebug("widgetstartreport finish");
							// With widget parameters disabled, an empty appParam is stored in
							// place of the server value.
							if (!EMMAgent.getAppStatus().widgetParam) {
								LogUtils.logDebugO("widgetParam is close, so appParam will set null!");
								startReportResVO.appParam = "";
							}
							SharedPrefUtils.putString(mContext, key1, "appParam",
									startReportResVO.appParam);
							// The listener is optional; without it, the plugin and window lists
							// from the report are not applied.
							if (EMMAgent.mStartResultListener != null) {
								EMMAgent.mStartResultListener.disablePlugins(
										mContext,
										mCurWData.m_wgtType,
										startReportResVO.widgetPlugins,
										key1);
								EMMAgent.mStartResultListener.disableWindows(
										mContext,
										mCurWData.m_wgtType,
										startReportResVO.widgetWnds,
										key1);
							}
							// Analytics start only on platform version 3, with analytics enabled,
							// a non-empty reportMethod and an analytics host containing "appIn". A
							// non-numeric reportMethod makes Integer.valueOf throw, which lands in
							// the outer catch.
							if ((3 == EMMAgent.PLATFORM_VERSION)
									&& EMMAgent.getAppStatus().widgetAnalytics
									&& !TextUtils.isEmpty(startReportResVO.reportMethod) && EMMUtils.getAnalyticsHost().contains("appIn")) {
								if (mCurWData.m_wgtType == 0) {
									// The main-widget analytics thread is created once per
									// process, since an existing static instance is kept.
									if (AnalyticsAgent.analyticsThread == null) {
										AnalyticsAgent.analyticsThread = new AnalyticsThread(
												mContext, mCurWData, Integer.valueOf(startReportResVO.reportMethod));
										AnalyticsAgent.analyticsThread.start();
									}
								} else {
									// A sub widget always replaces the previous sub-widget
									// analytics thread, stopping the old one first.
									if (AnalyticsAgent.subWidgetReportThread != null) {
										AnalyticsAgent.subWidgetReportThread.stopSelf();
										AnalyticsAgent.subWidgetReportThread = null;
									}
									AnalyticsAgent.subWidgetReportThread = new SubWidgetAnalyticsThread(
											mCurWData, mContext, Integer.valueOf(startReportResVO.reportMethod));
									AnalyticsAgent.subWidgetReportThread.start();
								}
							}
						}
					}
				} else {
					// Parse failure: on platform version 3 the error code becomes -1; the failure
					// dialog rule runs unless verifyStatus is -2.
					if (3 == EMMAgent.PLATFORM_VERSION) {
						widgetStartUpVO.setErrorCode(-1);
					}
					if (-2 != verifyStatus) {
						checkIsForceConnected(context,verifyStatus,response);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.oe("Emm Verify Cancelled : Error Network", e);
				checkIsForceConnected(context, verifyStatus, EUExUtil.getString("plugin_uexemm_mamfail_msg"));
			}
		} else {
			// An empty response marks error code -1 and, before the third try, asks the caller to
			// retry by returning 0.
			widgetStartUpVO.setErrorCode(-1);
			if (autoGetSoftTokenFlag >= 3) {
				checkIsForceConnected(context,verifyStatus,EUExUtil.getString("plugin_uexemm_mamfail_msg"));
			} else {
				re = 0;
			}
		}
		return re;
	}

	/**
	 * Downloads the user's certificate by POST into the app files directory, under a name that is
	 * the MD5 of the user name plus a timestamp; any existing file with that name is deleted
	 * first. On success the path is stored in mCertInfo and preferences. Callback 21 is sent
	 * either way, with status "ok" and the path, or "fail" and a message.
	 */
	private void queryUserCert(String params) {
		String url = EMMURLMgr.getUrlQuertyCert() + params;
		JSONObject re = new JSONObject();
		try {
			boolean isSuccess = true;
			String certPath = mContext.getFilesDir() + "/"
					+ MD5Encryption.getMD5Code(mCertInfo.userName+ SystemTime.getSpecialFormatTime("yyyyMMddhhmmss"));
			File file = new File(certPath);
			if(file.exists()){
				file.delete();
			}
			boolean isReq = EMMHttpURLConnection.getNetworkFile(mContext,mCurWData,url,
					"POST", file);
			if (isReq) {
				mCertInfo.certPath = certPath;
				saveCaCert(mCertInfo.userName, certPath);
			} else {
				isSuccess = false;
			}

			if (isSuccess) {
				JSONObject info = new JSONObject();
				info.put("certPath", certPath);
				re.put("status", "ok");
				re.put("info", info);
			} else {
				re.put("status", "fail");
				re.put("info", "CA证书下载失败");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mHandler.send2Callback(re.toString(),
				21);

	}

	/**
	 * Stores the path in the "cert_infor" preferences under the MD5 of the user name; an empty
	 * path is only logged.
	 */
	private void saveCaCert(String userName, String certPath) {
		if(TextUtils.isEmpty(certPath)) {
			LogUtils.logDebug("CA证书路径为空");
			return;
		}
		String key = MD5Encryption.getMD5Code(userName);
		SharedPrefUtils.putString(mContext, "cert_infor", key, certPath);
	}
	/**
	 * 设置diaglog大小
	 *
	 * @param context
	 * @param params
	 */
	private static void setParams(Context context, ViewGroup.LayoutParams params) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		Rect frame = new Rect();
		View decorView = ((Activity) context).getWindow().getDecorView();
		decorView.getWindowVisibleDisplayFrame(frame);
		params.height = dm.heightPixels - decorView.getTop();
		params.width = dm.widthPixels;
	}
	/**
	 * Builds and shows the dialog on the main looper because run() executes on this background
	 * thread. Only the query-cert button reacts: it starts queryUserCert on a new thread, keeping
	 * network work off the main thread, and dismisses the dialog.
	 */
	private void showQueryUserCertDialog(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final QueryUserCertDialog dialog = new QueryUserCertDialog(context,
						EUExUtil.getResStyleID("plugin_emm_query_user_cert_style"));
				WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				params.height = WindowManager.LayoutParams.MATCH_PARENT;
				setParams(context, params);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setOnDialogButtonClickListener(
						new QueryUserCertDialog.OnDialogButtonClickListener() {

							@Override
							public void onDialogButtonClick(View btn, final String params) {
								int id = btn.getId();
								if(EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_btn") == id){
									new Thread(new Runnable() {
										@Override
										public void run() {
											queryUserCert(params);
										}
									}).start();
									dialog.dismiss();
								}
							}
						});
				dialog.show();
			}
		});
	}

	/**
	 * Unregisters the shared ack receiver through the static context and clears it; does nothing
	 * when no receiver is registered.
	 */
	public static void stopSelf() {
		if (mReceiver != null) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
					mReceiver);
			mReceiver = null;
		}
	}

	/**
	 * Reports device binding for sub widgets that EMMUtils marks as bound, except on platform
	 * version 3. Service type 1 switches to the grid host for the sub widget's jwtKey. The body
	 * carries the main app id, child app id, access token and domain id; an exception while
	 * filling it leaves the remaining fields out.
	 */
	private void subWidgetBindDevice() {
		if (mCurWData.m_wgtType != 0
				&& EMMUtils.getSubWidgetIsBindDevice(mContext, mCurWData.m_appId)) {
			if (EMMAgent.PLATFORM_VERSION == 3) {
				return;
			}
			String emmHost = EMMUtils.getEMMHost(mContext);
			int serviceType = EMMUtils.getServiceTypeForAppid(mContext,mCurWData.m_appId);
			if (serviceType == 1) {
				String jwtKey = EMMUtils.getJwtKeyForAppid(mContext, mCurWData.m_appId);
				emmHost =  EMMUtils.getGridHost(mContext,jwtKey);
			}
			String url = emmHost
					+ EMMURLMgr.getSubWidgetBindDeviceSuffix();
			JSONObject json = new JSONObject();
			try {
				String childAppId = mCurWData.m_appId;
				String appId = EMMUtils.getMainAppId(mContext,childAppId);
				String accessToken = EMMTokenUtils.getAccessTokenByAppId(mContext, appId);
				String domainId = EMMUtils.getDomainIdByAppId(mContext, appId);
				json.put("appId", appId);
				json.put("childAppId", childAppId);
				json.put("accessToken", accessToken);
				json.put("domainId", domainId);
			} catch (Exception e) {}
			JSONObject jsonData = EMMDataMgr.putDataToJsonObj(json);
			HttpRequrstResultVO httpResult = EMMHttpURLConnection.sendPostRequestByFrom(mContext,
					mCurWData, url, jsonData, false);
			httpResult.getResult();
		}
	}

	/**
	 * When the app store plugin exists, the raw report is broadcast, restricted to this package,
	 * for that plugin to handle; otherwise the widget status check runs here if it is enabled.
	 */
	private void subWidgetCheckUpdate(Context ctx, String jsonString, EMMStartReportResVO vo,
			int verifyStatus) {
		if (EMMUtils.isAppStorePluginExist(ctx)) {
			Intent intent = new Intent(
					"org.sytavik.emm.widgetupdate.event.action");
			intent.putExtra("updateInfo", jsonString);
			intent.putExtra("updateAppId", mCurWData.m_appId);
			intent.putExtra("isCheckAppStatus", EMMAgent.getAppStatus().widgetStatus);
			intent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(intent);
			LogUtils.logDebug("emm startUp result:" + jsonString);
		} else {
			if (EMMAgent.getAppStatus().widgetStatus) {
				checkWidgetStatus(vo, verifyStatus);
			}
		}
	}

	/**
	 * run() passes the soft token as bindCaApiVersion, and it is appended to the report URL only
	 * on platform version 3. The report runs when the app is not force-connected or the network is
	 * available, and is skipped on a first start on platforms other than 3, which sends callback
	 * 24 instead. Without a network while force-connected, the MAM failure dialog is shown.
	 */
	private void widgetStartup(String bindCaApiVersion) {		
		LogUtils.logDebug("widgetStartup widget type = "
				+ mCurWData.m_wgtType);
		subWidgetBindDevice();
		if (!EMMAgent.getAppStatus().isForceConnected || NetworkUtils.isNetworkAvailable(mContext)) {
			if (!(3 != EMMAgent.PLATFORM_VERSION && EMMUtils.isAppFirstStart(EMMUtils.getTenantAccount(mContext)))) {
				int tryTimesNoVertify = 0;
				WidgetStartUpVO widgetStartUpVO = new WidgetStartUpVO();
				int verifyStatus;
				EMMWWidgetData dataWgt;
				// The main widget reports the root widget data held by EMMAgent; a sub widget
				// reports its own data.
				if (mCurWData.m_wgtType == 0) {
					dataWgt = EMMAgent.s_rootWgt;
				} else {
					dataWgt = mCurWData;
				}
				// Retries only while parseStartReportResult returns 0, up to three attempts in
				// total.
				do {
					String urlStartReport = getUrlStartReport(mContext,emmAppVO);
					tryTimesNoVertify++;
					String requestParams;
					// Platforms other than 3 post a JSON form and convert the reply into a
					// WidgetStartUpVO; platform 3 posts a stream and sets error code 0 itself.
					if ((3 != EMMAgent.PLATFORM_VERSION)) {
						JSONObject data = SafetyVerify.getStartAuthorizeMsgExV4(mContext,dataWgt);
						JSONObject param = EMMDataMgr.putDataToJsonObj(data);
						HttpRequrstResultVO httpResult = EMMHttpURLConnection
								.sendPostRequestByFrom(mContext,mCurWData,urlStartReport, param,false);
						String responseWidgetStep = httpResult.getResult();
						requestParams = data.toString();
						widgetStartUpVO = EMMDataMgr.changeToWidgetStartUpInfo(responseWidgetStep);
					} else {
						urlStartReport += bindCaApiVersion;
						requestParams = SafetyVerify
								.getStartAuthorizeMsgEx(mContext,dataWgt);
						HttpRequrstResultVO httpResult = EMMHttpURLConnection
								.sendPostRequestByStream(mContext,mCurWData,urlStartReport, requestParams);
						widgetStartUpVO.setResult(httpResult.getResult());
						widgetStartUpVO.setErrorCode(0);
					}
					// The root check runs on every attempt for the main widget before the reply is
					// parsed, so a rooted device is killed before any report handling.
					if (mCurWData.m_wgtType == 0) {
						checkRoot();
					}
					verifyStatus = parseStartReportResult(mContext, widgetStartUpVO, requestParams, urlStartReport, tryTimesNoVertify);
				} while (verifyStatus == 0 && tryTimesNoVertify < 3);
				// On platform version 3, stored analytics errors are posted after the report, with
				// the soft token appended to the URL.
				if (3 == EMMAgent.PLATFORM_VERSION) {
					String errorJson = AnalyticsAgent.getError(mContext);
					if (!TextUtils.isEmpty(errorJson)) {
						HttpRequrstResultVO httpResRespons = EMMHttpURLConnection.sendPostRequestByStream(
								mContext, mCurWData, EMMURLMgr.getUrlErrorReport() + EMMTokenUtils.getSoftToken(mContext, mCurWData), errorJson);
						LogUtils.logDebug("error res == " + httpResRespons.getResult());
					}
				}
				// The completion callback is sent only for the main widget, and never after a data
				// erase (status 2).
				if (2 != verifyStatus) {
					if (mCurWData.m_wgtType == 0) {
						mainWidgetStartReportComplete(isAutoReport, widgetStartUpVO);
					}
				}
				return;
			} else {
				EMMAgent.getInstance().getEUExEMMInstance().onJsCallback(24, null);//首次启动
			}
		} else {
			EmmDialog.showMAMFail(mContext,mCurWData);
		}
	}

	/**
	 * Builds a startup-report thread. For sub widgets it also registers a local receiver for
	 * update acks, replacing any earlier one. On the first intent whose package matches this app
	 * the receiver unregisters itself whatever the app id. "doUpdateWithConfirm" for this widget
	 * unregisters it through stopSelf() first, which clears mReceiver so the later unregister
	 * block is skipped.
	 */
	public static EMMThread widgetStartupThread(
			final Context inActivity, EUExEMM.EMMHandler handler,
			final EMMWWidgetData wData, int threadType,
			boolean isAutoReport, EMMAppVO emmAppVO) {
		LogUtils.logDebug("widgetStartupThread");
		EMMThread thread = new EMMThread(inActivity,
				handler, wData, threadType);
		thread.isAutoReport = isAutoReport;
		thread.mCurWData = wData;
		thread.emmAppVO = emmAppVO;
		if (wData.m_wgtType != 0) {
			stopSelf();
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent != null) {
						if (context.getPackageName().equals(intent.getPackage())) {
							try {
								String updateAppId = intent.getStringExtra("appId");
								String updateType = intent.getStringExtra("type");
								LogUtils.logDebug("SubWidgetAnalyticsThread OnReceive: " + updateAppId + " type" + updateType);
								if (intent != null && wData.m_appId.equals(updateAppId)) {
									if ("updateCancelled".equals(updateType)) {

									} else if ("doUpdateWithConfirm".equals(updateType)) {
										EMMThread.stopSelf();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (mReceiver != null) {
								LocalBroadcastManager.getInstance(inActivity)
										.unregisterReceiver(mReceiver);
								mReceiver = null;
							}
						}
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction("org.sytavik.emm.widgetupdate.event.ack.action");
			LocalBroadcastManager.getInstance(inActivity).registerReceiver(mReceiver,
					intentFilter);
		}
		return thread;
	}

	/**
	 * Interrupts the thread, ending a wait in mainWidgetCheckUpdate or the pause in checkRoot,
	 * then calls EMMHttpURLConnection.close().
	 */
	public void finish() {
		this.interrupt();
		EMMHttpURLConnection.close();
	}

	public void killMyPid() {
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}

	/**
	 * Runs at background priority. The soft token is fetched for every type but appended only
	 * where a branch adds it, on some types only when PLATFORM_VERSION is 3. On other platforms,
	 * non-empty responses of several types are converted with changeToV3Result before being passed
	 * to the handler.
	 */
	@Override
	public void run() {
		LogUtils.logDebug("Thread " + mThreadType);
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		String key = EMMTokenUtils.getSoftToken(mContext, mCurWData);
		switch (mThreadType) {
		case 0: { // widget start report
			widgetStartup(key);
			break;
		}
		case 1: { // login property
			String url;
			String response;
			if( EMMAgent.PLATFORM_VERSION != 3){
				String urlGetLoginProperty = getUrlGetLoginProperty(mContext,emmAppVO);
				HttpRequrstResultVO httpResult = EMMHttpURLConnection
						.sendPostRequestByFrom(
								mContext, mCurWData, urlGetLoginProperty, mJsonData,
								false);
				response = httpResult.getResult();
				if(!TextUtils.isEmpty(response)){
					response = EMMDataMgr.changeToV3Result(response);
				}
			}else{
				url = EMMURLMgr.getUrlGetLoginProperty();
				url = url.replace("{appId}", mAppId);
				HttpRequrstResultVO httpResult = EMMHttpURLConnection.sendGetRequest(
						mContext, mCurWData, url);
				response = httpResult.getResult();
			}
			// The login-property result goes out with callback code 1; on platform 3 it is fetched
			// by GET with the app id put into the URL template.
			mHandler.send2Callback(response,1);
			break;
		}
		case 2: { // register
			String urlRegist =  EMMURLMgr.getUrlRegist();
			HttpRequrstResultVO httpResult = EMMHttpURLConnection
					.sendPostRequestByFrom(
							mContext, mCurWData, urlRegist, mJsonData,
							false);
			String response = httpResult.getResult();
			if(3 != EMMAgent.PLATFORM_VERSION && !TextUtils.isEmpty(response)){
				response = EMMDataMgr
						.changeToV3Result(response);
			}
			mHandler.send2Callback(response,2);
			break;
		}
		case 3: { // login
			String url;
			String response;
			String accessToken;
			String domainId;
			// CA login uses the certificate's caUrl as the base and passes the CA flag to the POST
			// call.
			boolean isUserCa = mCertInfo != null ? mCertInfo.isCaAuth : false;
			if(isUserCa){
				url = mCertInfo.caUrl + EMMURLMgr.getUrlLoginSuffix();
			} else {
				url = getUrlLogin(mContext, emmAppVO);
			}
			if(3 == EMMAgent.PLATFORM_VERSION){
				url +=  key;
			}
			HttpRequrstResultVO httpResult = EMMHttpURLConnection
					.sendPostRequestByFrom(mContext, mCurWData,
							url, mJsonData, isUserCa);
			response = httpResult.getResult();
			if(3 != EMMAgent.PLATFORM_VERSION && !TextUtils.isEmpty(response)){
				response = EMMDataMgr
						.changeToV3Result(response);
			}
			// The access token and domain id are saved under mAppId before the callback, so they
			// are already stored when callback 3 is handled.
			accessToken = EMMDataMgr.parseValueFromV3Result(response,"accessToken");
			EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
			domainId = EMMDataMgr.parseValueFromV3Result(response,"domainId");
			EMMUtils.setDomainIdByAppId(mContext,mAppId,domainId);
			mHandler.send2Callback(response,3);
			break;
		}
		case 4:{ // single sign-on login
			String url = EMMURLMgr.getUrlSSLogin();
			if(3 == EMMAgent.PLATFORM_VERSION){
				url += key;
			}
			HttpRequrstResultVO httpResult = EMMHttpURLConnection.sendPostRequestByFrom(
					mContext, mCurWData, url, mJsonData,false);
			String response =  httpResult.getResult();
			if(3 != EMMAgent.PLATFORM_VERSION && !TextUtils.isEmpty(response)){
				response = EMMDataMgr
						.changeToV3Result(response);
			}
			String accessToken = EMMDataMgr.parseAccessToken(response);
			EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
			String domainId = EMMDataMgr.parseValueFromV3Result(response,"domainId");
			EMMUtils.setDomainIdByAppId(mContext,mAppId,domainId);
			mHandler.send2Callback(response, 4);
			break;
		}
		case 5: { // bind user relation
			String url = EMMURLMgr.getUrlBindUserRelation();
			if(3 == EMMAgent.PLATFORM_VERSION){
				url += key;
			}
			HttpRequrstResultVO httpResult = EMMHttpURLConnection.sendPostRequestByFrom(
					mContext, mCurWData, url, mJsonData, false);
			String response =  httpResult.getResult();
			if(3 != EMMAgent.PLATFORM_VERSION && !TextUtils.isEmpty(response)){
				response = EMMDataMgr.changeToV3Result(response);
			}
			String accessToken = EMMDataMgr.parseAccessToken(response);
			EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
			String domainId = EMMDataMgr.parseValueFromV3Result(response,"domainId");
			EMMUtils.setDomainIdByAppId(mContext,mAppId,domainId);
			mHandler.send2Callback(response, 5);
			break;
		}
		case 6: { // validate code
			String url = EMMURLMgr.getUrlValidateCode();
			url += key;
			HttpRequrstResultVO httpResult = EMMHttpURLConnection.sendPostRequestByFrom(
					mContext, mCurWData, url, mJsonData, false);
			String response =  httpResult.getResult();
			mHandler.send2Callback(response, 6);
			break;
		}
		case 7: { // bound other info
			String url = EMMURLMgr.getUrlBoundOtherInfo();
			url += key;
			HttpRequrstResultVO httpResult = EMMHttpURLConnection.sendPostRequestByFrom(
					mContext, mCurWData, url, mJsonData, false);
			String response =  httpResult.getResult();
			mHandler.send2Callback(response, 7);
			break;
		}
		case 8: { // validate bind code
			String url = EMMURLMgr.getUrlValidateBindCode();
			url += key;
			HttpRequrstResultVO httpResult = EMMHttpURLConnection.sendPostRequestByFrom(
					mContext, mCurWData, url, mJsonData, false);
			String response =  httpResult.getResult();
			mHandler.send2Callback(response, 8);
			break;
		}
		case 9:{ // logout
			String url = getUrlLogout(mContext,emmAppVO);
			if(3 == EMMAgent.PLATFORM_VERSION){
				url += key;
			}
			HttpRequrstResultVO httpResult = EMMHttpURLConnection.sendPostRequestByFrom(
					mContext, mCurWData, url, mJsonData, false);
			String response =  httpResult.getResult();
			mHandler.send2Callback(response, 9);
			break;
		}
		case 10:{ // verification image
			String url = EMMURLMgr.getUrlGetVerificationImage();
			if(3 == EMMAgent.PLATFORM_VERSION){
				url += key;
			}
			// Saves the image in the external cache with a millisecond-stamped name, fetched by a
			// form-encoded POST. Callback 14 carries status and imagePath, or an empty info string
			// on failure.
			File file = mContext.getExternalCacheDir();
			LogUtils.logDebugO(url);
			String fileName = "verify" + System.currentTimeMillis() + ".jpg";
			File f = new File(file,fileName);
			boolean isReq = EMMHttpURLConnection.getNetworkFile(mContext,mCurWData,url,mJsonData,
					"application/x-www-form-urlencoded", "POST", f);
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("status",isReq ? "ok" : "fail");
				JSONObject info = new JSONObject();
				info.put("imagePath", f.getAbsolutePath());
				jsonObject.put("info", !isReq ? "" : info);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String re = jsonObject.toString();
			System.out.println(re);
			// Strips every backslash from the JSON text: org.json writes "/" as "\/", so
			// "\/a\/b.jpg" becomes "/a/b.jpg".
			re = re.replaceAll("\\\\", "");
			System.out.println(re);
			mHandler.send2Callback(re, 14);
			break;
		}
		case 11: { // change password
			String urlChange =  EMMURLMgr.getUrlChangePassword();
			if(3 == EMMAgent.PLATFORM_VERSION){
				urlChange += key;
			}
			HttpRequrstResultVO httpResult = EMMHttpURLConnection
					.sendPostRequestByFrom(
							mContext, mCurWData, urlChange, mJsonData,
							false);
			String response = httpResult.getResult();
			if(3 != EMMAgent.PLATFORM_VERSION && !TextUtils.isEmpty(response)){
				response = EMMDataMgr
						.changeToV3Result(response);
			}

			mHandler.send2Callback(response,19);
			break;
		}
		// Needs certificate info; it only posts the dialog, and the download then runs on its own
		// thread, so this thread ends at once.
		case 12: // query user certificate
			if(mCertInfo != null){
				showQueryUserCertDialog(mContext);
			}
			break;
		// This response is converted whenever it is not empty, on every platform version.
		case 13:{ // release user relation
			String url = EMMURLMgr.getUrlReleaseUserRelation();
			if(3 == EMMAgent.PLATFORM_VERSION){
				url += key;
			}
			HttpRequrstResultVO httpResult = EMMHttpURLConnection.sendPostRequestByFrom(
					mContext, mCurWData, url, mJsonData, false);
			String response =  httpResult.getResult();
			// 解析响应数据
			if (!TextUtils.isEmpty(response)) {
				response = EMMDataMgr.changeToV3Result(response);
			}
			mHandler.send2Callback(response, 25);
			break;
		}
		case 14: { // grid list
			String url = EMMURLMgr.getUrlGetGridList();
			HttpRequrstResultVO httpResult = EMMHttpURLConnection.sendGetRequest(mContext,
					mCurWData, url);
			String response =  httpResult.getResult();
			if(!TextUtils.isEmpty(response)){
				response = EMMDataMgr.changeToV3Result(response);
			}
			mHandler.send2Callback(response, 31);
			break;
		}
		case 15:{ // validate twt
			String url = EMMURLMgr.getUrlValitionTwt();
			HttpRequrstResultVO httpResult = EMMHttpURLConnection.sendPostRequestByFrom(
					mContext, mCurWData, url,mJsonData,false,headVO);
			String response =  httpResult.getResult();
			if(!TextUtils.isEmpty(response)){
				response = EMMDataMgr.changeToV3Result(response);
			}
			mHandler.send2Callback(response, 32);
			break;
		}
		default: {
			LogUtils.logDebug("unknown threadType");
			break;
		}
		}
	}

	/**
	 * Clearing the flag before mainWidgetCheckUpdate enters its synchronized block prevents the
	 * wait; it does not wake a thread that is already waiting.
	 */
	public void setIsWaitingForUpdate(boolean isWaitingForUpdate) {
		this.isWaitingForUpdate = isWaitingForUpdate;
	}

	/**
	 * Result of a status check: status stays true with empty info unless a check fails and stores
	 * the hint text.
	 */
	class CheckWidgetVO {
		boolean status = true;
		String info = "";
	}

}
