/*
 * Tracks gray-release upgrades per app in two preference stores and tells the server when a
 * strategy should be freed. saveGrayReleaseStrategyId writes a pair of mirror records: version to
 * strategy id under "isInstallGrayReleaseApp"+appId, and strategy id to version under
 * "upgradeStrategyId"+appId. checkGrayReleaseNewVersion drops the pair that matches the installed
 * version, then hands each strategy left in the second store to freeGrayReleaseVersion. That
 * method posts the report off the main thread through freeGrayReleaseVersionReport and deletes
 * both records once the server answers ok.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.upgrade;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreURLMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoteHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.StringUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.EMMStartUpVO;

public class GrayRelease implements AppStoreConstant {

	/**
	 * 受灰度发布影响，取得安装版本后，取出存储的版本号
	 */
	public static void checkGrayReleaseNewVersion(Context context, AppBean mAppBean) {
		String appId = mAppBean.getAppId();
		String version = mAppBean.getInstallVersion();

		// 取存储的安装了灰度的版本号
		String newVersion = SharedPrefUtils.getString(context, "isInstallGrayReleaseApp" + appId,
				version, "");
		// The value read here is the strategy id saved for this installed version, so finding one
		// means the gray build is installed, and its pair is removed locally without a report.
		if (!TextUtils.isEmpty(newVersion)) {
			// 如果存在，删除保存的应用版本
			SharedPrefUtils.remove(context, "isInstallGrayReleaseApp" + appId, version);
			SharedPrefUtils.remove(context, "upgradeStrategyId" + appId, newVersion);
		}

		// 去安装的灰度版本后，通知服务器状态
		Map<String, String> versionMap = SharedPrefUtils.getAll(context, "upgradeStrategyId" + appId);

		// The map is read after the removal above, so the strategy matching the installed version
		// is not among those reported.
		if (null == versionMap) {
			return;
		}

		// Each strategy still on record is reported with its stored version. Entries are
		// deleted only on an ok answer, so failed reports are sent again on the next check.
		for (Map.Entry<String, String> entry : versionMap.entrySet()) {
			String strategyId = entry.getKey();
			if (!TextUtils.isEmpty(strategyId)) {
				EMMStartUpVO emmStartUpInfo = new EMMStartUpVO();
				emmStartUpInfo.setStrategyId(strategyId);
				emmStartUpInfo.setNewVersion(entry.getValue());
				freeGrayReleaseVersion(context, mAppBean, emmStartUpInfo);
			}
		}
	}

	/**
	 * Removes the pair written by saveGrayReleaseStrategyId, keyed by the version in the first
	 * store and by the strategy id in the second.
	 */
	private static void delGrayReleaseStrategyId(Context context, EMMStartUpVO mEmmStartUpInfo, String appId) {
		SharedPrefUtils.remove(context, "isInstallGrayReleaseApp" + appId,
				mEmmStartUpInfo.getNewVersion());
		SharedPrefUtils.remove(context, "upgradeStrategyId" + appId, mEmmStartUpInfo.getStrategyId());
	}

	/**
	 * 取消灰度发布版本
	 * @param context
	 * @param mAppBena
	 * @param mEmmStartUpInfo
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void freeGrayReleaseVersion(final Context context, final AppBean mAppBena,
			final EMMStartUpVO mEmmStartUpInfo) {
		if (null == mEmmStartUpInfo || TextUtils.isEmpty(mEmmStartUpInfo.getStrategyId())) {
			return;
		}

		// Each call starts its own cached thread pool; the post runs in doInBackground, and
		// onPostExecute runs on the main thread, where the records are deleted.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return freeGrayReleaseVersionReport(context, mAppBena, mEmmStartUpInfo.getStrategyId());
			}

			@Override
			protected void onPostExecute(String result) {
				// An empty result or any status other than "ok" keeps both records in place.
				if (!TextUtils.isEmpty(result)
						&& "ok".equals(StringUtils.getString(result, "status"))) {
					delGrayReleaseStrategyId(context, mEmmStartUpInfo, mAppBena.getAppId());
				}

			};
		}.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * 取消灰度发布版本
	 */
	public static String freeGrayReleaseVersionReport(Context context, AppBean mAppBean, String strategyId) {
		// Stays empty when strategyId is empty, so no request is sent and the caller sees no ok
		// status.
		String result = "";

		if (!TextUtils.isEmpty(strategyId)) {
			// The strategy id fills the placeholder in the configured URL, e.g. id 42 replaces
			// every "{strategyId}" with 42.
			String url = AppStoreURLMgr.getUrlUpgradeStrategy().replace("{strategyId}", strategyId);
			JSONObject obj = new JSONObject();
			// A JSONException keeps whichever fields were already put, and the post still goes
			// out.
			try {
				obj.put("appId", mAppBean.getAppId());
				obj.put("softToken", AppStoreTokenUtils.getSoftToken(context));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			result = AppStoteHttpURLConnection.sendPostRequestByFrom(context, EUExAppStoreMgr.getCurrentWidget(), url,
					obj).getResult();
		}

		LogUtils.logDebugO("updateStrategyReport appId:" + mAppBean.getAppId() + " strategyId:" + strategyId
				+ " result:" + result);

		return result;
	}

	public static void saveGrayReleaseStrategyId(Context context, EMMStartUpVO mEmmStartUpInfo, String appId) {

		String strategyId = mEmmStartUpInfo.getStrategyId();

		// Both stores are written together so a strategy can later be found by version or by id;
		// an empty strategy id writes nothing.
		if (!TextUtils.isEmpty(strategyId)) {
			String newVersion = mEmmStartUpInfo.getNewVersion();

			SharedPrefUtils.putString(context, "isInstallGrayReleaseApp" + appId, newVersion, strategyId);
			SharedPrefUtils.putString(context, "upgradeStrategyId" + appId, strategyId, newVersion);
		}
	}
}
