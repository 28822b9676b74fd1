/*
 * Holds the app-store plugin's shared setup and lookups, mostly thin reads and writes over
 * SharedPrefUtils stores keyed by app id. initAppStore must run first, and in its set order: it
 * stores the main app id, which initAppStatus uses as the RC4 key for the packaged status flags;
 * initCertInfo then reads those flags; initWidgetPath fills the two static path roots.
 * getConfigPathByAppId, getWidgetInstallPath and getWidgetDataSavePath prepend those roots. Other
 * helpers build a verify code, a notification intent, a parcel bundle and URL query strings.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.DataHelper;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.data.AppStoteDataParser;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.encryption.AppEncryption;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoteHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStatusVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.GridVO;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class AppStoreUtils implements AppStoreConstant {
	private static String widgetSavePath = "";// widget的存放路径
	private static String widgetDataParentPath = "";// 获取widget的apps目录的parent

	/**
	 * 租户账户通过sharedpreference解密
	 * 
	 * @param context
	 * @param account租户账号
	 *            加密后的结果
	 * @return String 返回解密后的结果
	 */
	private static String decryptTenantAccount(Context context, String account) {
		String result = "";
		// Empty input skips decryption and returns "". Otherwise the hex text becomes bytes that
		// RC4 decrypts with the stored main app id as key, or with "undefined" before initAppStore
		// has stored an id.
		if (!TextUtils.isEmpty(account)) {
			String xid = SharedPrefUtils.getString(context, "app", "appid", "undefined");
			byte[] src = HexConverter.hexStringToBinary(account);
			result = new String(RC4Encryption.os_decrypt(src, src.length, xid));
		}
		return result;
	}

	/**
	 * 封装bundle
	 * 
	 * @param mApp
	 * @param mAppWgt
	 * @return
	 */
	public static Bundle getAppInforBundle(AppBean mApp, WWidgetData mAppWgt) {
		Bundle bundle = new Bundle();
		// Readers of this bundle must use these same keys, "appBean" and "currentWidgetData".
		bundle.putParcelable("appBean", mApp);
		bundle.putParcelable("currentWidgetData", mAppWgt);

		return bundle;
	}

	/**
	 * 生成应用验证码
	 * 
	 * @param mainWgt
	 * @return
	 */
	public static String getAppVerifyCode(WWidgetData mainWgt) {
		// The code is the MD5 of "appId:appKey:millis" joined to the same millis by ";", e.g. at
		// millis 1000 the result is md5("id:key:1000") followed by ";1000".
		String time = System.currentTimeMillis() + "";

		String relTime = MD5Encryption.getMD5Code(mainWgt.m_appId + ":" + mainWgt.m_appkey + ":" + time);

		return relTime + ";" + time;
	}

	/**
	 * 加密双证书登录的客户端证书地址
	 * 
	 * @return String
	 */
	private static String getCertificatepath(Context context, boolean isUpdate) {
		String cerPath = "";
		// 获取客户端证书存放的路径
		if (isUpdate) {
			cerPath = context.getFilesDir().getPath() + "/widget/wgtRes/clientCertificate.p12";
		} else {
			cerPath = "file:///android_asset/widget/wgtRes/clientCertificate.p12";
		}

		return cerPath;
	}

	/**
	 * 获取config.xml的地址
	 * 
	 * @param appId
	 * @return
	 */
	public static String getConfigPathByAppId(String appId) {
		String configPath = widgetSavePath + appId + File.separator + "config.xml";
		return configPath;
	}

	/**
	 * 通过gridId获取可用的grid地址
	 * 
	 * @param context
	 * @param gridId
	 * @return
	 */
	public static String getGridHost(Context context, String gridId) {
		// A cached host wins, so gridId is only consulted until one lookup succeeds; the found
		// grid's url is then cached as currentGridIP.
		String host = SharedPrefUtils.getString(context, "gridlist", "currentGridIP");

		if (!TextUtils.isEmpty(host)) {
			return host;
		}

		String webSite = SharedPrefUtils.getString(context, "gridlist", gridId);

		// With neither a cached host nor a record for gridId, the unset value read for
		// currentGridIP is returned as it is.
		if (TextUtils.isEmpty(webSite)) {
			return host;
		}

		GridVO grid = DataHelper.gson.fromJson(webSite, GridVO.class);
		host = grid.url;
		SharedPrefUtils.putString(context, "gridlist", "currentGridIP", host);
		return host;
	}

	/**
	 * 获取jwtKey
	 * 
	 * @param context
	 * @param appId
	 * @return
	 */
	public static String getJwtKeyForAppid(Context context, String appId) {
		return SharedPrefUtils.getString(context, "appServiceInfo" + appId, "jwtKey", "");
	}

	/**
	 * 返回主程序ID
	 * 
	 * @param context
	 *            上下文
	 * @return String APPID
	 */
	public static String getMainAppId(Context context) {
		String appId = SharedPrefUtils.getString(context, "app", "appid", "undefined");
		return appId;
	}

	/**
	 * 返回主程序密钥
	 * 
	 * @return String APPKEY
	 */
	public static String getMainAppKey() {
		String appKey = EUExUtil.getString("appkey");
		// The "appkey" resource string passes through AppEncryption.decodeStr; getSoftToken hashes
		// the decoded result.
		appKey = AppEncryption.decodeStr(appKey);
		return appKey;
	}

	/**
	 * 获取通知intent
	 * 
	 * @param pkg
	 *            指定接收广播的包名,如果是当前程序，传null即可
	 * @param appId
	 *            子appid
	 * @return
	 */
	public static Intent getNotifyDownloadIntent(String pkg, String appId) {
		Intent intent = new Intent();

		// Without a package the intent has no package restriction; the action and the app id extra
		// are set either way.
		if (!TextUtils.isEmpty(pkg)) {
			intent.setPackage(pkg);
		}

		intent.setAction("plugin_appstore_notify_download_status");
		intent.putExtra("plugin_appstore_notify_download_status_appId", appId);

		return intent;
	}

	public static String getOpenSubAppInfo(Context content, String appId) {
		return SharedPrefUtils.getString(content, "open_sub_app_info", appId, "");
	}

	/**
	 * 获取服务类型
	 * 
	 * @param context
	 * @param appId
	 * @return
	 */
	public static int getServiceTypeForAppid(Context context, String appId) {
		return SharedPrefUtils.getInt(context, "appServiceInfo" + appId, "serviceType", 0);
	}

	/**
	 * 取得解密的租户账号
	 * 
	 * @param context
	 *            上下文
	 * @return 解密后的结果
	 */
	public static String getTenantAccount(Context context) {
		// Stored as hex-encoded RC4 ciphertext, so it must go through decryptTenantAccount; an
		// absent value yields "".
		String result = SharedPrefUtils.getString(context, "app", "tenantAccount", "");
		result = decryptTenantAccount(context, result);
		return result;
	}

	/**
	 * widget数据的存储地址,wgt协议下的
	 * 
	 * @param appId
	 * @return
	 */
	public static String getWidgetDataSavePath(String appId) {
		// Built from widgetDataParentPath, e.g. parent "/d/apps/" and id "x" give "/d/apps/x/".
		String path = widgetDataParentPath + appId + "/";
		return path;
	}

	/**
	 * widget的安装的根目录
	 * 
	 * @param appId
	 * @return
	 */
	public static String getWidgetInstallPath(String appId) {
		String path = widgetSavePath + appId;

		return path;
	}

	/**
	 * widget安装的路径
	 * 
	 * @return
	 */
	public static String getWidgetSavePath() {
		return widgetSavePath;
	}

	/**
	 * app状态信息
	 * 
	 * @param context
	 */
	private static void initAppStatus(Context context) {
		// 取得汇编信息/数据
		String appstatusStr;
		// The "appstatus" resource holds hex RC4 ciphertext keyed by the main app id. Its plain
		// text is a comma list where index 0 is the report switch and indexes 1 to 16 each map to
		// one AppStatusVO flag.
		try {
			appstatusStr = ResoureFinder.getInstance().getString(context, "appstatus");
			LogUtils.logDebug("appstatusStr: " + appstatusStr);
			byte[] bys = HexConverter.hexStringToBinary(appstatusStr);
			String appstatusDecrypt = new String(RC4Encryption.os_decrypt(bys, bys.length, getMainAppId(context)));
			LogUtils.logDebugO("appstatusDecrypt: " + appstatusDecrypt);
			// 解密数据解析
			String[] appstatus = appstatusDecrypt.split(",");
			// 上报开关
			if (appstatus != null && appstatus.length != 0) {
				// "0" at index 0 turns reporting off and skips every other flag, so all of them
				// keep their AppStatusVO values.
				if ("0".equals(appstatus[0])) {
					AppStatusVO.setStartReport(false);
				} else {
					// 内置web开关
					if ("0".equals(appstatus[1])) {
						// Indexes 1 to 5 and 12 only switch a flag off on "0"; the others only
						// switch one on on "1". Any other value leaves the flag as it was, e.g.
						// with index 1 "0" and index 2 "1", widget status goes off and app update
						// is untouched.
						AppStatusVO.setWidgetStatus(false);
					}
					// 开启应用更新开关
					if ("0".equals(appstatus[2])) {
						AppStatusVO.setAppUpdate(false);
					}
					// 自定义参数开关
					if ("0".equals(appstatus[3])) {
						AppStatusVO.setWidgetParam(false);
					}
					// 通信设备开关
					if ("0".equals(appstatus[4])) {
						AppStatusVO.setWidgetPush(false);
					}
					// 慧分析开关
					if ("0".equals(appstatus[5])) {
						AppStatusVO.setWidgetAnalytics(false);
					}
					// auth_mam开关
					if ("1".equals(appstatus[6])) {
						AppStatusVO.setAuthMam(true);
					}
					// check_root开关
					if ("1".equals(appstatus[7])) {
						AppStatusVO.setCheckRoot(true);
					}
					// certificate:mdm认证开关
					if ("1".equals(appstatus[8])) {
						AppStatusVO.setCertificate(true);
					}
					// wgtIncreUpdate:widget增量更新开关
					if ("1".equals(appstatus[9])) {
						AppStatusVO.setIncreUpdate(true);
					}
					// mdmStatus@emm管控:mdm总开关
					if ("1".equals(appstatus[10])) {
						AppStatusVO.setMdmStatus(true);
					}
					// mcmStatus:mcm
					if ("1".equals(appstatus[11])) {
						AppStatusVO.setMcmStatus(true);
					}
					
					// isForceConnected:force_connected_mam
					if ("0".equals(appstatus[12])) {
						LogUtils.logDebug("isForceConnected: false");
						AppStatusVO.setForceConnected(false);
					}
					
					// check_app_sign
					if ("1".equals(appstatus[13])) {
						AppStatusVO.setCheckAppSign(true);
					}
					
					// check_service
					if ("1".equals(appstatus[14])) {
						AppStatusVO.setCheckService(true);
					}
					
					// offlineLogin
					if ("1".equals(appstatus[15])) {
						AppStatusVO.setOfflineLogin(true);
					}
					
					// saveDataToBox
					if ("1".equals(appstatus[16])) {
						AppStatusVO.setSaveDataToBox(true);
					}
				}
			}
		} catch (Exception e) {
			// A list with fewer than 17 fields throws at the first missing index and lands here,
			// keeping every flag already set before it; hex or decryption errors also end here.
			LogUtils.oe("checkAppStatus", e);
		}
	}

	/**
	 * 初始化平台信息
	 * 
	 * @param context
	 * @param config
	 */
	public static void initAppStore(Context context, WWidgetData config) {
		// 初始化APPID后，才会有其他的初始化工作
		SharedPrefUtils.putString(context, "app", "appid", config.m_appId);
		// 初始化状态信息
		initAppStatus(context);
		// 初始化证书
		initCertInfo(context);
		// 初始化widget路径
		initWidgetPath(config);
	}

	/**
	 * 初始化证书信息
	 * 
	 * @param context
	 */
	private static void initCertInfo(Context context) {
		// 双向验证共用的属性:
		String cerPath = null;
		// Without the certificate flag, cerPath and password stay null, and setCertificate
		// receives false with them.
		String password = null;
		// 开启MDM认证的时候，获取证书，否则不获取。
		if (AppStatusVO.isCertificate()) {
			// The incremental update flag picks the certificate location, as getCertificatepath
			// shows.
			cerPath = getCertificatepath(context, AppStatusVO.isIncreUpdate());
			password = EUExUtil.getCertificatePsw(context, getMainAppId(context));
		}
		AppStoteHttpURLConnection.setCertificate(AppStatusVO.isCertificate(), cerPath, password);
	}

	/**
	 * 初始化路径
	 * 
	 * @param config
	 */
	private static void initWidgetPath(WWidgetData config) {
		widgetSavePath = BUtility.makeRealPath("wgts://", config.getWidgetPath(), config.m_wgtType);
		String widgetDataSavePath = BUtility.makeRealPath("wgt://", config.getWidgetPath(), config.m_wgtType);

		try {
			// Keeps the prefix through "apps" plus one more character, e.g. "/d/apps/main/" gives
			// "/d/apps/". If "apps" is absent the end index works out to 4, and a path shorter
			// than that throws into the catch, leaving the previous value.
			widgetDataParentPath = widgetDataSavePath.substring(0, widgetDataSavePath.indexOf("apps") + "apps".length()
					+ 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 第一次获取安装列表
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isFirstGetInstallAppList(Context context) {
		// Defaults to true until setFirstGetInstallAppList stores a value.
		return SharedPrefUtils.getBoolean(context, "app", "firstGetInstallAppList", true);
	}

	/**
	 * 判断mcm插件是否存在
	 * 
	 * @return false: 不存在，true:存在
	 */
	public static boolean isMCMExist() {
		boolean exist = false;
		try {
			// Presence is judged by whether the MCM plugin class loads; a missing class only logs
			// and leaves the result false.
			Class.forName("org.sytavik.wbpalmstar.plugin.uexmcm.EUexMCM");
			exist = true;
			LogUtils.logDebug("MCM is exist ");
		} catch (ClassNotFoundException e) {
			LogUtils.logDebug("MCM is not exist: " + e.getMessage());
		}
		return exist;
	}

	/**
	 * 保存打开的子app信息
	 * 
	 * @param content
	 * @param appId
	 * @param appInfo
	 */
	public static void saveOpenSubAppInfo(Context content, String appId, String appInfo) {
		SharedPrefUtils.putString(content, "open_sub_app_info", appId, appInfo);
	}

	/**
	 * 储存服务信息
	 * 
	 * @param context
	 * @param appId
	 * @param object
	 */
	public static void setAppServiceInfo(Context context, String appId, JSONObject object) {
		// Missing fields store 0 for serviceType and "" for jwtKey, the same defaults that
		// getServiceTypeForAppid and getJwtKeyForAppid fall back to.
		int type = object.optInt("serviceType");
		String jwtKey = object.optString("jwtKey");

		SharedPrefUtils.putInt(context, "appServiceInfo" + appId, "serviceType", type);
		SharedPrefUtils.putString(context, "appServiceInfo" + appId, "jwtKey", jwtKey);
	}

	/**
	 * 第一次获取安装列表
	 * 
	 * @param context
	 * @param isFirst
	 */
	public static void setFirstGetInstallAppList(Context context, boolean isFirst) {
		SharedPrefUtils.putBoolean(context, "app", "firstGetInstallAppList", isFirst);
	}

	/**
	 * @discription set web url params
	 * @param webPath
	 * @param params
	 * @return
	 */
	public static String setWebUrlParams(String webPath, String params) {
		String result = "";
		// Params must be a JSON object. Empty or unparsable params, or an empty form string,
		// return webPath unchanged; otherwise "?" and the form string are appended, e.g. "a.html"
		// with {"k":"v"} becomes "a.html?" followed by the form string.
		if (!TextUtils.isEmpty(params)) {
			try {
				JSONObject obj = new JSONObject(params);

				result = AppStoteDataParser.jsonToFromString(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		StringBuilder builder = new StringBuilder(webPath);
		if (!TextUtils.isEmpty(result)) {
			builder.append("?").append(result);
		}
		return builder.toString();
	}
}
