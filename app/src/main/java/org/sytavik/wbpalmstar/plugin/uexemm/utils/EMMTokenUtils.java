package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * The device token (made once per install), the soft token of an app on this device, and the access tokens that
 * logins hand out, per app id.
 */
public class EMMTokenUtils {

    private static final String ACCESS_TOKEN_FILE = "accessToken";

    /** The device's token, kept in the given preference file. */
    public static String getDeviceToken(Context context, String file) {
        String token = SharedPrefUtils.getString(context, file, "deviceToken", "");
        if (TextUtils.isEmpty(token)) {
            token = UUID.randomUUID().toString().replace("-", "");
            SharedPrefUtils.putString(context, file, "deviceToken", token);
        }
        return token;
    }

    /** The app's soft token on this device: MD5 of the device token and the app id. */
    public static String getSoftToken(Context context, EMMWWidgetData widgetData) {
        return MD5Encryption.getMD5Code(getDeviceToken(context, "app") + ":" + widgetData.m_appId);
    }

    public static void saveAccessToken(Context context, String appId, String accessToken) {
        SharedPrefUtils.putString(context, ACCESS_TOKEN_FILE, appId, accessToken);
    }

    public static String getAccessTokenByAppId(Context context, String appId) {
        return SharedPrefUtils.getString(context, ACCESS_TOKEN_FILE, appId, "");
    }

    public static void removeAccessTokenByAppId(Context context, String appId) {
        SharedPrefUtils.remove(context, ACCESS_TOKEN_FILE, appId);
    }
}
