/*
 * Helpers for app integrity checks and startup authorization messages. checkAppSign compares the
 * app_sign setting, after hex decoding and RC4Encryption.os_decrypt with the package name, against
 * the running app's identifier and shows an error dialog on mismatch. The two startup builders
 * gather the same device and app facts from telephony, DeviceInfo, shared preferences and the
 * stored report address, into either a semicolon-separated string or a JSON object. The verify
 * code pairs an MD5 of app id, key and timestamp with that timestamp.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.SignatureUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class SafetyVerify {
	public static boolean checkAppSign(Context context){
		// Starts as unsafe: an empty setting, a null identifier or any mismatch leaves false.
		boolean isSafety = false;
		String sign = EUExUtil.getString("app_sign");
		LogUtils.logDebugO("sign: " + sign);
		if (!TextUtils.isEmpty(sign)) {
			byte[] hexStringToBinary = HexConverter.hexStringToBinary(sign);
			// The decoded bytes are turned into text with the platform default charset before the
			// comparison.
			sign = new String(RC4Encryption.os_decrypt(hexStringToBinary, hexStringToBinary.length,context.getPackageName()));
			LogUtils.logDebugO("de sign: " + sign);
			String cSign = SignatureUtils.getCurrentAppIdentifier(context);
			LogUtils.logDebugO("cur sign: " + cSign);
			if (cSign != null && sign != null) {
				if (cSign.equals(sign)) {
					isSafety = true;
				}
			}
		}
		// The dialog is shown here as a side effect, so callers only read the boolean.
		if(!isSafety){
			EmmDialog.signatureError(context);
		}
		return isSafety;
	}
	
	private static String getAppIdAppKeyMD5(String appId,String appKey){
		LogUtils.logDebug("getAppIdAppKeyMD5:"  + appId);
		// Hashes the single string "appId:appKey".
		return MD5Encryption.getMD5Code(new String[] { appId + ":" + appKey });
	}
	
	public static String getAppVerifyCode(EMMWWidgetData widgetData){
		String timestamp = System.currentTimeMillis() + "";
		// For app id A, key K and current time T in milliseconds, the code is MD5("A:K:T") + ";" +
		// T, so each call gives a different code.
		String appverifycode =MD5Encryption.getMD5Code(widgetData.m_appId + ":" + widgetData.m_appkey + ":" + timestamp) + ";" +timestamp;
		return appverifycode;
	}
	
	
	public static String getCertificatepath(Context context,boolean flag){
		String certificatePath = "";
		if (flag) {
			certificatePath = context.getFilesDir().getPath() + "/widget/wgtRes/clientCertificate.p12";
		}else {
			certificatePath = "file:///android_asset/widget/wgtRes/clientCertificate.p12";
		}
		return certificatePath;
	}
	
	public static  String getEncryptAppSign(Context context){
		String sign = SignatureUtils.getCurrentAppIdentifier(context);
		byte[] b = sign.getBytes();
		// Runs checkAppSign's steps in the opposite order: the identifier's bytes go through
		// os_decrypt with the package name and are then hex-encoded, so the output is a hex string
		// like the app_sign setting.
		b = RC4Encryption.os_decrypt(b, b.length, context.getPackageName());
		sign = HexConverter.binaryToHexString(b);
		return sign;
	}
	
	public static String getStartAuthorizeMsgEx(Context context,EMMWWidgetData widgetData){
		// getDeviceId needs phone-state permission; a SecurityException from it is not caught and
		// leaves this method.
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		StringBuilder sb =  new StringBuilder();
		// Field order is the message format: the leading 4, then 21 semicolon-separated values
		// ending with the root flag as 1 or 0. A null value is appended as the text "null", and
		// any reordering shifts every later position.
		sb.append(4).append(";").append(widgetData.m_appId).append(";")
		.append(widgetData.m_widgetName).append(";")
		.append(widgetData.m_ver).append(";")
		.append(widgetData.m_channelCode).append(";")
		.append(android.os.Build.MODEL).append(";")
		.append("Android ").append(android.os.Build.VERSION.RELEASE).append(";")
		.append(telephonyManager.getDeviceId()).append(";")
		.append(DeviceInfo.getDeviceResolution(context)).append(";")
		.append(DeviceInfo.getMobileOperatorName((context))).append(";")
		.append(NetworkUtils.getNetName(context)).append(";")
		.append(SystemTime.getNowTime()).append(";")
		.append(getAppIdAppKeyMD5(widgetData.m_appId, widgetData.m_appkey)).append(";")
		.append(SharedPrefUtils.getLong(context, "app", "appTotalTime", 0L)).append(";")
		.append(DeviceInfo.getMacAddress(context)).append(";")
		.append(DeviceInfo.getSerialNumber()).append(";")
		.append(EMMTokenUtils.getDeviceToken(context, "app")).append(";")
		.append(EMMUtils.getManufacturerName()).append(";")
		.append(EMMUtils.getReportAddress(context,widgetData.m_appId)).append(";")
		.append(SignatureUtils.getCurrentAppIdentifier(context)).append(";")
		.append(SharedPrefUtils.getString(context, "app", "erased_data_flg", "false")).append(";")
		.append(DeviceInfo.deviceBeRoot() ? 1 : 0);
		return sb.toString();
	}

	public static JSONObject getStartAuthorizeMsgExV4(Context context, EMMWWidgetData widgetData) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Holds the same facts under named keys, without the leading 4 and with tenantAccount,
		// softToken and clientId added; isCrossed is a boolean here instead of 1 or 0, and
		// duration is a string.
		JSONObject data = new JSONObject();
		try {
			data.put("appId", widgetData.m_appId);
			data.put("tenantAccount", EMMUtils.getTenantAccount(context));
			data.put("appName", widgetData.m_widgetName);
			data.put("version", widgetData.m_ver);
			data.put("channel", widgetData.m_channelCode);
			data.put("model", Build.MODEL);
			data.put("osVersion", "Android " + Build.VERSION.RELEASE);
			// JSONObject.put with a null value removes the mapping, so a missing device id, or any
			// other null field, leaves its key out.
			data.put("imei", telephonyManager.getDeviceId());
			data.put("screenSize", DeviceInfo.getDeviceResolution(context));
			data.put("mobileCarrier", DeviceInfo.getMobileOperatorName((context)));
			data.put("mobileNetwork", NetworkUtils.getNetName(context));
			data.put("widgetStartupAt", SystemTime.getNowTime());
			data.put("md5Code", getAppIdAppKeyMD5(widgetData.m_appId, widgetData.m_appkey));
			data.put("duration", String.valueOf(SharedPrefUtils.getLong(context, "app", "appTotalTime", 0L)));
			data.put("mac", DeviceInfo.getMacAddress(context));
			data.put("sid", DeviceInfo.getSerialNumber());
			data.put("deviceToken", EMMTokenUtils.getDeviceToken(context, "app"));
			data.put("brandName", EMMUtils.getManufacturerName());
			data.put("mobileLocation", EMMUtils.getReportAddress(context,widgetData.m_appId));
			data.put("softToken", EMMTokenUtils.getSoftToken(context, widgetData));
			// The MAC with colons removed, followed by the app id: "AA:BB:CC:DD:EE:FF" with app
			// "A1" gives "AABBCCDDEEFFA1".
			data.put("clientId", DeviceInfo.getMacAddress(context).replaceAll(":", "") + widgetData.m_appId);
			data.put("eraseData", SharedPrefUtils.getString(context, "app", "erased_data_flg", "false"));
			data.put("isCrossed", DeviceInfo.deviceBeRoot());
			data.put("appIdentifier", SignatureUtils.getCurrentAppIdentifier(context));
		} catch (JSONException e) {
			// A JSONException stops filling at the failing key, and the partly filled object is
			// still returned.
			e.printStackTrace();
		}
		return data;
	}

}
