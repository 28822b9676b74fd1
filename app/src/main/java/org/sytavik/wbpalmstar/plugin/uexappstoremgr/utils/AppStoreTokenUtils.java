/*
 * Supplies stored credentials: an access token per app and a device soft token. The soft token is
 * read from the "app" store or, when it is empty there, derived as an MD5 over the device
 * android_id and the decoded main app key.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

public class AppStoreTokenUtils implements AppStoreConstant{
	/**
	 * 获取access token
	 * 
	 * @param appId
	 * @param context
	 * @return
	 */
	public static String getAccessTokenByAppId(String appId, Context context) {
		String token = "";
		try {
			// If the preference read throws, token keeps its initial "" and that is returned.
			token = SharedPrefUtils.getString(context, "accessToken", "accessToken_" + appId, "");
			LogUtils.logDebug("getAccessTokenByAppId success");
		} catch (Exception e) {
			LogUtils.logDebug("getAccessTokenByAppId failed: " + e.getMessage());
		}
		return token;
	}
	
	/**
	 * 取得SoftToken
	 *
	 * @param context
	 *            上下文
	 * @return MD5哈希
	 */
	public static String getSoftToken(Context context) {

		String softToken = SharedPrefUtils.getString(context, "app", "softToken", "");
		if (TextUtils.isEmpty(softToken)) {
			String[] deviceUniqueKey = new String[2];
			String appkey = AppStoreUtils.getMainAppKey();
			try {
				// If this read throws, neither array slot is filled, and the hash is still
				// computed over the two null entries.
				deviceUniqueKey[0] = Settings.System.getString(context.getContentResolver(), "android_id");
				deviceUniqueKey[1] = appkey;
			} catch (Exception e) {
				LogUtils.logDebugO(e.getMessage());
			}

			softToken = MD5Encryption.getMD5Code(deviceUniqueKey);
			LogUtils.logDebugO("softToken generated");
		}

		return softToken;
	}
}
