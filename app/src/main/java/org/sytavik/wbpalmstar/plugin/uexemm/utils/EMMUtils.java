/*
 * Static helpers that read and write the plugin's persisted state through SharedPrefUtils, always
 * as a preference file name plus a key. The state covers hosts and report addresses, domain ids,
 * tenant accounts, login results and per-widget report status. Main-app data sits in the "app" or
 * "saveData" files, and sub-widget data sits in a file named "saveData" plus the app id, so each
 * getter must pick its file the same way as its setter. Tenant accounts and login results are
 * stored as uppercase hex text, built by HexConverter from RC4Encryption.os_decrypt output.
 * decryptTenantAccount reverses the hex step when reading a tenant account back.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.DataHelper;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.GridVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class EMMUtils {

    public static void clearGridInfo(Context mContext, String appId) {
        // The app id is handed to SharedPrefUtils.clear as the preference file name.
        SharedPrefUtils.clear(mContext, appId);
    }

    public static String getAnalyticsHost() {
        return EUExUtil.getString("analytics_host");
    }

    /***
     * 获取主应用的名称和图标
     * @return
     */
    public static AppInfo getAppInfo(Context context) {
        // This object is returned even when the lookup fails or the context is null, so appName
        // and appIcon may both be null.
        AppInfo appInfo = new AppInfo();
        if(context != null){ // 防止crash
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
                appInfo.appName = (String) pm.getApplicationLabel(applicationInfo);
                appInfo.appIcon = pm.getApplicationIcon(applicationInfo);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return appInfo;
    }

    public static String getCertPathByLoginName(Context mContext, String loggingInfor) {
        // The login info is never used as a key directly; its MD5 hash is the key in the
        // "cert_infor" file, and an unknown login gets the "" default.
        String info = SharedPrefUtils
                .getString(mContext,
                        "cert_infor",
                        MD5Encryption.getMD5Code(loggingInfor), "");
        return info;
    }

    public static String getDomainIdByAppId(Context mContext, String appId) {
        String domainId = "";
        try {
            // The key "domainId_" + appId must match the format setDomainIdByAppId writes; any
            // exception is logged and swallowed, leaving the result as "".
            domainId = SharedPrefUtils.getString(mContext, "domainId"
                    ,"domainId_" + appId);
            LogUtils.logDebugO("getDomainIdByAppId success");
        } catch (Exception e) {
            LogUtils.oe("getDomainIdByAppId failed" , e);
        }
        return domainId;
    }

    public static String getEMMHost(Context context) {
        String host = SharedPrefUtils.getString(context, "app",
                "emmHost");
        // A blank stored "emmHost" falls back to the widget_startup_report_host string resource,
        // so any saved host takes precedence over the resource.
        if(TextUtils.isEmpty(host)){
            host = EUExUtil.getString("widget_startup_report_host");
        }
        return host;
    }

    public static String getErrorCallbakMsg(int type, String info) {
        // Builds the error callback payload; for example, type 2 with info "timeout" gives
        // {"type":2,"info":"timeout"}.
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("info", info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString() ;
    }

    public static String getGridHost(Context context, String appId) {
        String sp_file_name_gridngatewayurl = SharedPrefUtils.getString(
                context, "gridlist", "currentGridIP");
        // The cached currentGridIP wins over the per-app entry, so once it is set, every appId
        // gets the same host until that key is overwritten.
        if(TextUtils.isEmpty(sp_file_name_gridngatewayurl)){
            String s = SharedPrefUtils.getString(context, "gridlist", appId);
            if(!TextUtils.isEmpty(s)){
                // The per-app entry is a JSON-serialized GridVO and only its url is used; it is
                // copied into currentGridIP so later calls skip the parse.
                GridVO gridVO = DataHelper.gson.fromJson(s, GridVO.class);
                sp_file_name_gridngatewayurl = gridVO.url;
                SharedPrefUtils.putString(context, "gridlist",
                        "currentGridIP", sp_file_name_gridngatewayurl);
            }
        }

        return sp_file_name_gridngatewayurl;
    }

    public static String getJwtKeyForAppid(Context context, String appId) {
        // Each app has its own "appServiceInfo"+appId file, and a missing jwtKey returns "".
        String sp_file_name_gate_key = SharedPrefUtils.getString(context,
                "appServiceInfo" + appId, "jwtKey", "");
        return sp_file_name_gate_key;
    }

    public static String getMainAppId(Context mContext, String appId) {
        // The passed appId is only the default; a main app id saved earlier by saveMainAppId is
        // returned instead when present.
        return SharedPrefUtils.getString(mContext, "app",
                "appId",
                appId);
    }

    public static String getManufacturerName() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getReportAddress(Context context, String appId) {
        String host = "";
        String name;
        // A null or empty appId means the main app, whose address lives in the "app" file;
        // setReportAddress chooses the file the same way.
        if(isAppFirstStart(appId)){// 主应用的地址
            name = "app";
        } else {
            name = "saveData" + appId;
        }
        host = SharedPrefUtils.getString(context, name,
                "addressAnalytics", "");
        return host;
    }

    public static int getServiceTypeForAppid(Context context, String appId) {
        // Returns 0 when no service type has been stored for this app.
        int service_type = SharedPrefUtils.getInt(context,
                "appServiceInfo" + appId,
                "serviceType", 0);
        return service_type;
    }

    public static boolean getSubWidgetIsBindDevice(Context context, String appId) {
        // Returns false until setSubWidgetIsBindDevice has written a value for this app.
        return SharedPrefUtils.getBoolean(context, "saveData" + appId,
                "subWidgetIsBindDevice", false);
    }

    /***
     * 获取租户账号
     * 先从资源中读取 如果没有 读取缓存；平台版本为3时返回default_null
     * @param context
     * @return
     */
    public static  String getTenantAccount(Context context) {
        String tenantAccount;
        // Platform version 3 skips both lookups and returns the literal "default_null". Otherwise
        // the resource value wins, and the cache is read only when the resource yields empty text.
        if(EMMAgent.PLATFORM_VERSION != 3){
            tenantAccount = getTenantAccountFromRes(context);
            if(TextUtils.isEmpty(tenantAccount)){
                tenantAccount = getTenantAccountFromCache(context);
            }
        } else {
            tenantAccount = "default_null";
        }
        return tenantAccount;
    }
    private static String getTenantAccountFromCache(Context context){
        // Reads the hex text written by saveTenantAccount and decodes it; if nothing is stored,
        // the result is "".
        String s = SharedPrefUtils.getString(context,
                "app", "tenantAccount", "");

        return decryptTenantAccount(context, s);

    }
    private static String getTenantAccountFromRes(Context context){
        String  tenantId = "";
        try {
            // If reading the tenant_id resource fails, the error is printed and tenantId stays
            // empty, so decryption is skipped.
            tenantId = EUExUtil.getString("tenant_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String fromRes = decryptTenantAccount(context, tenantId);
        // A decoded value of "0" means no tenant is configured; it is turned into "" so
        // getTenantAccount falls through to the cache.
        if("0".equals(fromRes)){
            fromRes = "";
        }
        return fromRes;
    }
    private static String decryptTenantAccount(Context context, String tenantId){
        String fromRes = "";
        // Empty input short-circuits to "" without touching preferences.
        if(!TextUtils.isEmpty(tenantId)){
            // The key is read from "appid" in the "app" file, defaulting to "undefined"; this is a
            // different key from the "appId" written by saveMainAppId.
            String appId = SharedPrefUtils.getString(context,
                    "app",
                    "appid", "undefined");
            // Input is expected as uppercase hex from HexConverter.binaryToHexString; the
            // resulting bytes become a String in the platform default charset.
            byte[] data = HexConverter.hexStringToBinary(tenantId);
            byte[] results = RC4Encryption.os_decrypt(data, data.length, appId);
            fromRes = new String(results);
        }

        return fromRes;
    }


    /***
     * 获取到启动上报的状态
     * @param mWidgetData
     * @return
     */
    public static String getWidgetReportResult(Context context, EMMWWidgetData mWidgetData) {
        // Type 0 reads from the shared "saveData" file and any other type from "saveData"+appId,
        // matching saveWidgetReportResult.
        return SharedPrefUtils.getString(context,
                mWidgetData.m_wgtType != 0?
                        "saveData" + mWidgetData.m_appId :
                        "saveData","reportResult", "");
    }

    public static boolean isAppFirstStart(String appId){
        // True for a null or empty appId, which callers treat as the main app rather than a
        // sub-widget.
        return TextUtils.isEmpty(appId);
    }

    /***
     * 判断应用商店插件是否存在
     * @param context
     * @return
     */
    public static boolean isAppStorePluginExist(Context context){
        boolean exist;
        try {
            // Passing false for initialize only checks that the class can be loaded by the
            // context's class loader, without running its static initializers.
            Class.forName("org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr",
                    false,
                    context.getClassLoader());
            exist = true;
        } catch (ClassNotFoundException e) {
            exist = false;
            LogUtils.oe("isAppStorePluginExist", e);
            LogUtils.logDebug("not fount AppStorePlugin");
        }
        return exist;
    }

    /***
     * 判断是否为单租户（资源中配置了非0的tenant_id）
     * @return true单租户 false 多租户
     */
    public static boolean isSingleTenant() {
        boolean isSingle = false;
        try {
            // Unlike getTenantAccountFromRes, this tests the raw resource string without
            // decrypting it. Any non-empty value other than "0" means single tenant, and a lookup
            // exception leaves the result false.
            String tenant_id = EUExUtil.getString("tenant_id");
            if (!TextUtils.isEmpty(tenant_id) && !"0".equals(tenant_id)) {
                isSingle = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSingle;
    }

    public static boolean isWidgetStartRepotSuccess(int status) {
        boolean isSuccess = false;
        // Statuses 0 and -3 both count as success; any other value, such as -1, returns false.
        if(status == 0){
            isSuccess = true;
        }else if(-3 == status){
            isSuccess = true;
        }
        return isSuccess;
    }

    /***
     * 将字符串中的换行符替换为<br>
     * @param oldStr
     * @return
     */
    public static String replaceReturn(String oldStr){
        // Each line break in the alternation becomes one tag; for example, "a\r\nb" becomes
        // "a<br>b" because \r\n is tried first.
        String regex = "(\r\n|\r|\n|\n\r)";
        Pattern compile = Pattern.compile(regex);
        Matcher matcher = compile.matcher(oldStr);
        // When nothing matches, the original string is returned unchanged; a null input throws
        // from matcher.
        return matcher.find() ? matcher.replaceAll("<br>"): oldStr;
    }

    /**
     * 保存登录结果：登录信息的MD5按domainName存放，登录结果加密后以16进制存放
     * @param json 登录信息
     * @param plainText 登录结果
     */
    public static void saveLoginResult(Context context, JSONObject json, String plainText) {
        // A missing domainName yields "", which is then used as the key in both the "loginInfo"
        // and "loginResult" files.
        String domainName = json.optString("domainName");

        // This removes isFirstLogin from the caller's own JSONObject before hashing, so the stored
        // MD5 does not depend on that flag; the caller sees the removal too.
        json.remove("isFirstLogin");
        SharedPrefUtils.putString(context, "loginInfo", domainName,
                MD5Encryption.getMD5Code(json.toString()));

        // The text is encoded with the platform default charset and passed through os_decrypt with
        // a fixed key string rather than the app id. It is then stored as uppercase hex under
        // domainName.
        byte[] results = plainText.getBytes();
        byte[] ends = RC4Encryption.os_decrypt(results,
                results.length, "LOGIN_RESULT_KEY_PLACEHOLDER");

        String s = HexConverter.binaryToHexString(ends);
        SharedPrefUtils.putString(context, "loginResult",
                domainName,
                s);
    }

    public static void saveMainAppId(Context mContext, String appId) {
        // Uses the same "app"/"appId" entry that getMainAppId reads.
        SharedPrefUtils.putString(mContext, "app",
                "appId",
                appId);
    }

    /***
     * 保存租户账号，未编码时先用appid加密并转为16进制
     * @param mContext
     * @param tenantId
     * @param isOrigin
     */
    public static void saveTenantAccount(Context mContext, String tenantId, boolean isOrigin) {
        // When isOrigin is true, tenantId is already in stored form and is written as is.
        // Otherwise it is encoded the way decryptTenantAccount reads it: bytes through os_decrypt
        // keyed by the "appid" value, then hex.
        if(!isOrigin){
            byte[] data = tenantId.getBytes();
            String  appId = SharedPrefUtils.getString(mContext,
                    "app", "appid", "undefined");
            byte[] results = RC4Encryption.os_decrypt(data, data.length, appId);
            tenantId = HexConverter.binaryToHexString(results);
        }
        SharedPrefUtils.putString(mContext, "app", "tenantAccount",
                tenantId);
    }

    /***
     * 保存本地上报的状态
     * @param mContext
     * @param mWidgetData
     * @param result
     */
    public static void saveWidgetReportResult(Context mContext,
                                              EMMWWidgetData mWidgetData,
                                              String result) {
        // Type 0 writes to "saveData" and any other type to "saveData"+appId, matching
        // getWidgetReportResult.
        SharedPrefUtils.putString(mContext,
                mWidgetData.m_wgtType != 0?
                        "saveData" + mWidgetData.m_appId :
                        "saveData",
                "reportResult",
                result);
    }

    /***
     * 持久化保存状态
     * @param mContext 上下文
     * @param status 状态
     * @param reportMsg mReportMsg
     * @param reportUrl mReportUrl
     * @param mWidgetData widget数据
     */
    public static void saveWidgetStatus(Context mContext,
                                        EMMStartReportResVO status,
                                        String reportMsg,
                                        String reportUrl,
                                        EMMWWidgetData mWidgetData) {
        // This is the same file choice as the report-result helpers, written with the test
        // reversed: type 0 uses "saveData".
        String fileName = mWidgetData.m_wgtType == 0?
                "saveData" :
                "saveData" + mWidgetData.m_appId;
        // reportMsg and reportUrl are written in one call, paired by position with the two keys.
        SharedPrefUtils.putStringArray(mContext,
                fileName,
                new String[]{"reportMsg","reportUrl"},
                new String[]{reportMsg, reportUrl});
        // widgetPlugins is read as a JSON array of objects with a "name" field; for example,
        // [{"name":"uexA"}] sets disablePlugins to {"uexA"}.
        if(!TextUtils.isEmpty(status.widgetPlugins)){
            try {
                JSONArray array = new JSONArray(status.widgetPlugins);
                // The array is sized before the loop, so an exception partway through leaves later
                // slots null. The error is only printed, and the raw string is still persisted
                // below.
                mWidgetData.disablePlugins = new String[array.length()];
                for (int i = 0; i <mWidgetData.disablePlugins.length; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    mWidgetData.disablePlugins[i] = obj.getString("name");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            SharedPrefUtils.putString(mContext,
                    fileName,
                    "disablePlugins", status.widgetPlugins);
        }

        // 带":"的为子窗口，其余为根窗口
        if(!TextUtils.isEmpty(status.widgetWnds)){
            // For example, "main,main:pop" puts "main" in rootWindows and "mainpop" in sonWindows,
            // since every colon is removed.
            String[] disableWindowsArray = status.widgetWnds.split(",");
            StringBuilder rootWindows = new StringBuilder();
            StringBuilder sonWindows = new StringBuilder();
            for (String disableWindow : disableWindowsArray) {
                if (disableWindow.contains(":")) {
                    sonWindows.append(disableWindow.replaceAll(":", ""))
                            .append(",");
                } else {
                    rootWindows.append(disableWindow).append(",");
                }
            }
            // Each builder ends with a comma, and String.split drops the trailing empty string, so
            // "main," gives {"main"}. A field is left untouched when no entry of its kind exists.
            if (rootWindows.length() > 0) {
                mWidgetData.disableRootWindows = rootWindows.toString().split(",");
            }
            if (sonWindows.length() > 0) {
                mWidgetData.disableSonWindows = sonWindows.toString().split(",");
            }

            SharedPrefUtils.putString(mContext,
                    fileName,
                    "disableWindows", status.widgetWnds);
        }
    }

    /***
     * 保存应用对应的domainId
     * @param mContext
     * @param rootAppId
     * @param domainId
     */
    public static void setDomainIdByAppId(Context mContext, String rootAppId, String domainId) {
        // An empty domainId is only logged; it is still stored and replaces any previous value.
        if(TextUtils.isEmpty(domainId)){
            LogUtils.logDebug("saveDomainId domainId为空");
        }
        SharedPrefUtils.putString(mContext,"domainId",
                "domainId_" + rootAppId,  domainId);
    }

    public static void setReportAddress(Context context,String appId, String baUrl) {
        // The file is chosen exactly as in getReportAddress, so the two stay paired.
        String fileName = isAppFirstStart(appId)? "app" :
                "saveData"+appId;
        SharedPrefUtils.putString(context, fileName,
                "addressAnalytics", baUrl);
    }

    public static void setSubWidgetIsBindDevice(Context context, String appId, boolean progressEnable) {
        SharedPrefUtils.putBoolean(context, "saveData" + appId,
                "subWidgetIsBindDevice", progressEnable);
    }

    /**
     * Holder returned by getAppInfo; both fields stay null when the context is null or the package
     * lookup fails.
     */
    public static class AppInfo {
        public String appName;
        public Drawable appIcon;

    }
}
