/*
 * Singleton facade that turns plugin calls into server requests run on background EMMThread
 * instances, or answers them from locally stored data when the device is offline. Most request
 * methods build a JSON body, stamp it with the tenant account, app id or soft token, and pass it
 * through EMMDataMgr.putDataToJsonObj unless PLATFORM_VERSION is 3. Each request uses an integer
 * code, stores its thread in the shared static sEmmThread and starts it. Results come back through
 * EMMHandler.send2Callback under a matching code. setAppStatus must run before any method that
 * reads mAppStatus, and setEUExEMMInstance before any that uses mEMM.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EMMConfigManager;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.FileEncryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.http.Http;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.HttpRequestHeadVO;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.IPLocation;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SafetyVerify;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.StringUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppStatusVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMAppVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMConfigVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.LoginPropertyOptionVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.ValitionJwtTokenVO;

public class EMMAgent {
    /**
     * A value of 3 selects the older request format in every builder: no tenant account, soft
     * token or putDataToJsonObj wrapping. setEMMPluginConfig resets it to 4 during the first
     * initEMM.
     */
    public static int PLATFORM_VERSION = 4;
    public static int UPGRADE_PROGRESS_STYLE = 0;
    /**
     * Root widget recorded by initApp; widgetStartup passes it to the gray-release check, so
     * initApp must run before widgetStartup.
     */
    public static EMMWWidgetData s_rootWgt;
    /**
     * Only the first non-null listener handed to initApp is kept; later calls leave it unchanged.
     */
    public static StartReportResultListener mStartResultListener;
    private static AppStatusVO mAppStatus;
    /**
     * Holds only the most recently started request thread. Each new request overwrites it, so
     * clear() can stop only the latest one.
     */
    private static EMMThread sEmmThread = null;
    private static EMMConfigVO mEmmConfig;
    /**
     * In-memory login-property responses keyed by tenant account. saveLoginProperty fills it and
     * getLoginProperty reads it when isGetOfflineData is set; it is empty again after the process
     * restarts.
     */
    private static Map<String, String> loginPropertyMap = new HashMap<String, String>(1);
    private EUExEMM mEMM;
    /**
     * True while a certificate login waits for queryUserCertFile to fetch the user's certificate;
     * loginAfterLoadCert clears it.
     */
    private boolean isLogining = false;
    /**
     * This field and mTempLoginInfo hold the paused certificate login so loginAfterLoadCert can
     * replay it after the certificate arrives.
     */
    private AppCanCertVO mTempCertInfo = null;
    private JSONObject mTempLoginInfo = new JSONObject();
    /**
     * Client certificate path and password from setClientCertVO, handed to EMMHttpURLConnection in
     * initApp when startup reporting is on.
     */
    private String certPath = null;
    private String certPwd = null;
    /**
     * Static switch read by initApp; when false, the app-signature check is skipped for every
     * later initApp call.
     */
    public static boolean checkAppStatus = true;

    /**
     * While this is false, each widgetStartup call posts an IP-location lookup.
     */
    private static boolean isGetIpLocation=false;

    private EMMAgent() {

    }

    /**
     * Holder idiom: the JVM initialises this nested class, and so creates sInstance, once on the
     * first getInstance call, with no explicit locking.
     */
    private static class EMMAgentHandler {
        private final static EMMAgent sInstance = new EMMAgent();
    }

    public static EMMAgent getInstance() {
        return EMMAgentHandler.sInstance;
    }

    public static AppStatusVO getAppStatus() {
        return mAppStatus;
    }

    public static EMMConfigVO getEMMConfig() {
        return mEmmConfig;
    }

    /**
     * Offline answer for request code 1. When offline login is enabled it returns the login
     * property that saveLoginProperty stored for the tenant account, with isOfflineLogin set to
     * "true"; otherwise it sends null. mAppStatus must already be set.
     */
    private void getLoginPropertyOffLine(Context mCtx, EUExEMM.EMMHandler emmHandler) {
        if (mAppStatus.isOfflineLogin) {
            String bykInfo = SharedPrefUtils.getString(mCtx, "loginPropertyResult", EMMUtils.getTenantAccount(mCtx));
            String returnInfo = StringUtils.putString(bykInfo, "isOfflineLogin", "true");
            emmHandler.send2Callback(returnInfo, 1);
        } else {
            emmHandler.send2Callback(null, 1);
        }
    }

    /**
     * Online request for code 1. For versions other than 3, a first start for this tenant account
     * short-circuits with callback code 24 and sends no request. A non-empty jwtKey switches the
     * request to serviceType 1. Version 3 uses a GET thread with no body.
     */
    private void getLoginPropertyOnLine(Context mCtx, EMMWWidgetData mCurWData,
                                        EUExEMM.EMMHandler emmHandler, String jwtKey) {
        if (PLATFORM_VERSION != 3) {
            try {
                String account = EMMUtils.getTenantAccount(mCtx);
                if (EMMUtils.isAppFirstStart(account)) {
                    mEMM.cbHandler.send2Callback(null, 24);
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("tenantAccount", account);
                jsonObject.put("appId", mCurWData.m_appId);
                jsonObject = EMMDataMgr.putDataToJsonObj(jsonObject);
                EMMAppVO appVo = new EMMAppVO();
                if (!TextUtils.isEmpty(jwtKey)) {
                    appVo.serviceType = 1;
                    appVo.jwtKey = jwtKey;
                }
                sEmmThread = EMMThread.getPostThread(mCtx, emmHandler, mCurWData,
                        1, jsonObject, null, appVo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            sEmmThread = EMMThread.getGetDataThread(mCtx, emmHandler, mCurWData,
                    1);
        }
        sEmmThread.start();
    }

    /**
     * Delegates with serviceType 0, so no jwtKey is read from loginInfo.
     */
    private void login(Context ctx, EMMWWidgetData mCurWData,
                       EUExEMM.EMMHandler emmHandler, AppCanCertVO certVO, JSONObject loginInfo) {

        login(ctx, mCurWData, emmHandler, certVO, loginInfo, 0);
    }

    /**
     * Sends the online login as request code 3. serviceType 1 copies jwtKey from loginInfo into
     * the EMMAppVO. For versions other than 3, loginInfo itself gains tenantAccount, softToken and
     * appId before wrapping, so the caller's object is changed. A first start reports code 24
     * instead.
     */
    private void login(Context ctx, EMMWWidgetData mCurWData,
                       EUExEMM.EMMHandler emmHandler, AppCanCertVO certVO, JSONObject loginInfo, int serviceType) {
        JSONObject jsonObject = loginInfo;
        EMMAppVO appVo = new EMMAppVO();
        if (1 == serviceType) {
            appVo.serviceType = serviceType;
            appVo.jwtKey = loginInfo.optString("jwtKey");
        }
        if (PLATFORM_VERSION != 3) {
            String account = EMMUtils.getTenantAccount(ctx);
            if (EMMUtils.isAppFirstStart(account)) {
                mEMM.cbHandler.send2Callback(null, 24);
                return;
            }
            try {
                loginInfo.put("tenantAccount", account);
                loginInfo.put("softToken", EMMTokenUtils.getSoftToken(ctx, mCurWData));
                loginInfo.put("appId", mCurWData.m_appId);
                jsonObject = EMMDataMgr.putDataToJsonObj(loginInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        sEmmThread = EMMThread.getPostThread(ctx, emmHandler, mCurWData,
                3, jsonObject, certVO, appVo);
        sEmmThread.start();
    }

    /**
     * Offline login, answered under code 3 without any network call. The login JSON is hashed and
     * compared with the hash stored for its domainName. A match returns the stored, encrypted
     * login result; a mismatch returns a fail status with a localized message.
     */
    private void offLineLogin(Context ctx, EUExEMM.EMMHandler emmHandler,
                              JSONObject loginInfo) {
        LogUtils.logDebug("into offLineLogin");
        if (mAppStatus.isOfflineLogin) {
            // isFirstLogin is dropped before hashing, so a login that differs only in this flag
            // still matches the stored hash.
            loginInfo.remove("isFirstLogin");
            String domainName = loginInfo.optString("domainName");
            String bykInfo = SharedPrefUtils.getString(ctx, "loginInfo", domainName);
            String mDefaultKey = "RC4_KEY_PLACEHOLDER";
            String returnInfo;
            // MD5 is taken over loginInfo.toString(), so the remaining fields must serialise to
            // exactly the string that was hashed when the value was stored.
            if (MD5Encryption.getMD5Code(loginInfo.toString())
                    .equals(bykInfo)) {
                // The stored result is a hex string; it is turned back into bytes and decrypted in
                // full (length buf.length) with the fixed key before isOfflineLogin is added.
                byte[] buf = HexConverter.hexStringToBinary(SharedPrefUtils.getString(ctx, "loginResult", domainName));
                String result = new String(RC4Encryption.os_decrypt(buf, buf.length,
                        mDefaultKey));
                returnInfo = StringUtils.putString(result, "isOfflineLogin", "true");
            } else {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", "fail");
                    jsonObject.put("info", EUExUtil.getString("plugin_uexemm_offline_login_error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                returnInfo = jsonObject.toString();
            }
            emmHandler.send2Callback(returnInfo,
                    3);
        } else {
            emmHandler.send2Callback(null, 3);
        }
    }

    /**
     * 设置插件版本
     */
    private void setEMMPluginConfig() {
        // Called only from initEMM on first initialisation, restoring version 4 and progress style
        // 0.
        PLATFORM_VERSION = 4;
        UPGRADE_PROGRESS_STYLE = 0;
    }

    /**
     * 开始计时
     */
    public void beginEvent(String key, String eventId, String label, String jsonParam) {
        AnalyticsAgent.beginEvent(key, eventId, label, jsonParam);
    }

    /**
     * 用户关联/启用软证书
     */
    public void bindUserRelation(Context ctx, EMMWWidgetData mCurWData,
                                 EUExEMM.EMMHandler emmHandler, JSONObject BindInfo) {
        // Request code 5. For versions other than 3, the caller's BindInfo gains a softToken and
        // is then wrapped; version 3 sends it unchanged.
        JSONObject jsonObject = BindInfo;
        if (PLATFORM_VERSION != 3) {
            try {
                jsonObject.put("softToken", EMMTokenUtils.getSoftToken(ctx, mCurWData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonObject = EMMDataMgr.putDataToJsonObj(jsonObject);
        }
        sEmmThread = EMMThread.getPostThread(ctx, emmHandler, mCurWData,
                5, jsonObject);
        sEmmThread.start();
    }

    /**
     * 绑定其他信息
     */
    public void boundOtherInfo(Context ctx, EMMWWidgetData mCurWData,
                               EUExEMM.EMMHandler emmHandler, JSONObject infoObject) {
        // Request code 7 sends infoObject exactly as given, with no soft token or wrapping in any
        // version.
        JSONObject jsonObject = infoObject;
        sEmmThread = EMMThread.getPostThread(ctx, emmHandler, mCurWData,
                7, jsonObject);
        sEmmThread.start();
    }

    /**
     * 修改用户密码
     */
    public void changePassword(Context ctx, EMMWWidgetData mCurWData,
                               EUExEMM.EMMHandler emmHandler, JSONObject changePwd) {
        // Request code 11. For versions other than 3, the body gains the current app's access
        // token and the soft token before wrapping; version 3 sends changePwd as is.
        JSONObject jsonObject = null;
        if (PLATFORM_VERSION != 3) {
            try {
                changePwd.put("accessToken", EMMTokenUtils.getAccessTokenByAppId(ctx, mCurWData.m_appId));
                changePwd.put("softToken", EMMTokenUtils.getSoftToken(ctx, mCurWData));
                jsonObject = EMMDataMgr.putDataToJsonObj(changePwd);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            jsonObject = changePwd;
        }
        sEmmThread = EMMThread.getPostThread(ctx, emmHandler, mCurWData,
                11, jsonObject);
        sEmmThread.start();
    }

    /**
     * finish() runs before interrupt() so the thread is flagged to stop before it is woken.
     * Exceptions are caught and logged, so clear never throws. The reference is nulled only when
     * both calls succeed.
     */
    public void clear() {
        if (sEmmThread != null) {
            try {
                sEmmThread.finish();
                sEmmThread.interrupt();
                sEmmThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 取消安全监测
     */
    public void disableCheckAppStatus() {
        // Sets the static flag, so every later initApp skips the signature check.
        checkAppStatus = false;
    }

    /**
     * 结束计时
     */
    public void endEvent(String key, String eventId, String label) {
        AnalyticsAgent.endEvent(key, eventId, label);
    }

    /**
     * 文件解密
     */
    public void fileDecrypt(final Context ctx, final EMMWWidgetData mCurWData, final EUExEMM.EMMHandler emmHandler, final String srcPath, final String dstPath) {

        // Runs off the main thread, so emmHandler.send2Callback is called from a background thread
        // with code 16. Both paths are resolved with parsePath. Equal paths decrypt in place;
        // different paths write to the destination. The callback carries the destination's
        // absolute path on success, or "" when decryption fails or either path is empty before or
        // after resolution.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (!TextUtils.isEmpty(srcPath) && !TextUtils.isEmpty(dstPath)) {
                    String mSrcPath = EMMDataMgr.parsePath(ctx, mCurWData, srcPath);
                    String mDstPath = EMMDataMgr.parsePath(ctx, mCurWData, dstPath);
                    if (!TextUtils.isEmpty(mSrcPath) && !TextUtils.isEmpty(mDstPath)) {
                        File file = new File(mSrcPath);
                        File dstFile = new File(mDstPath);
                        boolean result = false;
                        if (mSrcPath.equals(mDstPath)) {
                            result = FileEncryption.decryptFile(file);
                        } else {
                            result = FileEncryption.decryptFileInCoverly(file, dstFile);
                        }
                        emmHandler.send2Callback(result ? dstFile.getAbsolutePath() : "", 16);
                    } else {
                        LogUtils.logDebugO("fileDecrypt: srcPath--> " + mSrcPath + " <--  dstPath--> " + mDstPath + " <--format error");
                        emmHandler.send2Callback("", 16);
                    }
                } else {
                    LogUtils.logDebugO("fileDecrypt: srcPath--> " + srcPath + " <--  dstPath--> " + dstPath + " <--path params error");
                    emmHandler.send2Callback("", 16);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

            }


        }.execute(new Void[0]);
    }

    /**
     * Background counterpart of fileDecrypt under code 15. The resolved file is encrypted in place
     * and its absolute path is returned on success; an empty or unresolvable path, or a failed
     * encryption, yields "".
     */
    public void fileEncrypt(final Context ctx, final EMMWWidgetData mCurWData, final EUExEMM.EMMHandler emmHandler,
                            final String path) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                String mPath = EMMDataMgr.parsePath(ctx, mCurWData, path);
                if (TextUtils.isEmpty(mPath)) {
                    LogUtils.logDebugO("fileEncrypt: path--> " + mPath + " <--format error");
                    emmHandler.send2Callback("", 15);
                } else {
                    File file = new File(mPath);
                    boolean result = FileEncryption.encryptFile(file);
                    emmHandler.send2Callback(result ? file.getAbsolutePath() : "", 15);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

            }

        }.execute(new Void[0]);

    }

    /**
     * 关闭窗口
     */
    public void finishWidget(String curAppId, String finishedAppId) {
        // Needs setEUExEMMInstance to have run; passes false as the third argument.
        mEMM.finishWidget(curAppId, finishedAppId, false);
    }

    public String getAccessToken(Context ctx, String appId) {
        return EMMTokenUtils.getAccessTokenByAppId(ctx, appId);
    }

    /**
     * 获取停用插件
     */
    public void getDisablePlugins(Context mCtx, EUExEMM.EMMHandler emmHandler, String m_appId) {
        // Answered synchronously under code 12 from preferences scoped to the app id; it is ""
        // when nothing is stored.
        String bykInfo = SharedPrefUtils.getString(mCtx, m_appId, "disablePlugins", "");
        emmHandler.send2Callback(bykInfo, 12);
    }

    /**
     * 获取停用Window
     */
    public void getDisableWindows(Context mCtx, EUExEMM.EMMHandler emmHandler, String m_appId) {
        // Same as getDisablePlugins, but reads disableWindows and answers under code 13.
        String wBykInfo = SharedPrefUtils.getString(mCtx, m_appId, "disableWindows", "");
        emmHandler.send2Callback(wBykInfo, 13);
    }

    public EUExEMM getEUExEMMInstance() {
        return mEMM;
    }

    /**
     * 获取应用列表
     */
    public void getGridList(Context ctx, EMMWWidgetData mCurWData,
                            EUExEMM.EMMHandler emmHandler) {
        // Request code 14 as a GET thread with no request body.
        sEmmThread = EMMThread.getGetDataThread(ctx, emmHandler,
                mCurWData, 14);
        sEmmThread.start();
    }

    /**
     * 获取用于登录界面展示的数据
     */
    public void getLoginProperty(Context ctx,
                                 EMMWWidgetData mCurWData, EUExEMM.EMMHandler emmHandler) {
        // Picks the online request (with no jwtKey) or the offline cache, based on current network
        // availability.
        if (NetworkUtils.isNetworkAvailable(ctx)) {
            getLoginPropertyOnLine(ctx, mCurWData, emmHandler, "");
        } else {
            getLoginPropertyOffLine(ctx, emmHandler);
        }
    }

    public void getLoginProperty(Context ctx,
                                 EMMWWidgetData mCurWData, EUExEMM.EMMHandler emmHandler, LoginPropertyOptionVO optionVO) {
        if (NetworkUtils.isNetworkAvailable(ctx)) {
            // With isGetOfflineData set, the in-memory cache is returned even while online, and no
            // request is made. The result is null if saveLoginProperty never stored a value for
            // this tenant account.
            if (optionVO.isGetOfflineData) {
                String loginPropertyInfo = loginPropertyMap.get(EMMUtils.getTenantAccount(ctx));
                emmHandler.send2Callback(loginPropertyInfo, 1);
            } else {
                getLoginPropertyOnLine(ctx, mCurWData, emmHandler, optionVO.jwtKey);
            }
        } else {
            getLoginPropertyOffLine(ctx, emmHandler);
        }
    }

    /**
     * Online parameters are read from the app-scoped preference appParam, defaulting to "".
     */
    public String getOnlineParams(Context mCtx, String m_appId) {
        return SharedPrefUtils.getString(mCtx, m_appId, "appParam", "");
    }

    public String getSoftToken(Context ctx, EMMWWidgetData mCurWData) {
        return EMMTokenUtils.getSoftToken(ctx, mCurWData);
    }

    public String getTenantAccount(Context mCtx) {
        return EMMUtils.getTenantAccount(mCtx);
    }

    /**
     * 获取验证码图片
     */
    public void getVerificationImage(Context ctx, EMMWWidgetData mCurWData,
                                     EUExEMM.EMMHandler emmHandler) {
        // Request code 10. For versions other than 3, the body holds only the soft token, wrapped.
        // For version 3, jsonObject stays null and the thread gets no body.
        JSONObject jsonObject = null;
        if (PLATFORM_VERSION != 3) {
            jsonObject = new JSONObject();
            try {
                jsonObject.put("softToken", EMMTokenUtils.getSoftToken(ctx, mCurWData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonObject = EMMDataMgr.putDataToJsonObj(jsonObject);
        }
        sEmmThread = EMMThread.getPostThread(ctx, emmHandler, mCurWData,
                10, jsonObject);
        sEmmThread.start();
    }

    /**
     * 获取Widget信息
     */
    public String getWidgetInfo(Context ctx, EMMWWidgetData mCurWData) {
        // Builds a JSON object with appId, channelCode, version and appKey from the widget;
        // returns "" if building it throws a JSONException.
        String wInfoByk = "";
        try {
            JSONStringer jsonStringer = new JSONStringer();
            jsonStringer.object().key("appId").value(mCurWData.m_appId)
                    .key("channelCode")
                    .value(mCurWData.m_channelCode)
                    .key("version")
                    .value(mCurWData.m_ver)
                    .key("appKey")
                    .value(mCurWData.m_appkey)
                    .endObject();
            wInfoByk = jsonStringer.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wInfoByk;
    }

    public String getWidgetReportResult(Context ctx, EMMWWidgetData mCurWData) {
        return EMMUtils.getWidgetReportResult(ctx, mCurWData);
    }

    /**
     * 初始化应用信息
     */
    public void initApp(Context ctx, EMMWWidgetData rootWgt,
                        StartReportResultListener startResultListener) {
        // Records the listener and root widget and saves the app id to preferences. When
        // startReport is on and the signature gate passes, the client certificate is applied and
        // the main app id is saved. A failed signature check leaves both steps undone, with no
        // callback.
        if (mStartResultListener == null) {
            mStartResultListener = startResultListener;
        }
        s_rootWgt = rootWgt;
        s_rootWgt.m_appkey = EMMAgent.s_rootWgt.m_appkey;
        LogUtils.logDebugO(s_rootWgt.m_appId + " " + s_rootWgt.m_appkey);
        SharedPrefUtils.putString(ctx, "app", "appid", s_rootWgt.m_appId);
        if (!mAppStatus.startReport) {
            LogUtils.logDebug("EMM off");
        } else {
            // Short-circuit order: checkAppSign runs only when checking is enabled and the status
            // requires it, so the gate passes without it when either flag is false.
            if (!checkAppStatus || !mAppStatus.isCheckAppSign || SafetyVerify.checkAppSign(ctx)) {
                EMMHttpURLConnection.setCertificate(mAppStatus.isCertificate, certPath, certPwd);
                EMMUtils.saveMainAppId(ctx, s_rootWgt.m_appId);

                if (!mAppStatus.startReport) {
                    LogUtils.logDebug("EMM off");
                }
            }
        }
    }

    /**
     * The null check on mEmmConfig makes this run once. It resets version defaults, sets the log
     * package name and loads the EMM configuration from XML.
     */
    public void initEMM(Context context) {
        if (mEmmConfig == null) {
            setEMMPluginConfig();
            LogUtils.setPackageName(context.getPackageName());
            mEmmConfig = EMMConfigManager.getEMMConfigByXML(context);
        }
    }

    public boolean isLogining() {
        return isLogining;
    }

    /**
     * Plain login with serviceType 0.
     */
    public void login(Context ctx, EMMWWidgetData mCurWData, EUExEMM.EMMHandler emmHandler, JSONObject loginInfo) {
        login(ctx, mCurWData, emmHandler, loginInfo, 0);
    }

    /**
     * 用户登录
     */
    public void login(Context ctx, EMMWWidgetData mCurWData,
                      EUExEMM.EMMHandler emmHandler, JSONObject loginInfo, int serviceType) {
        // Online logins get an empty AppCanCertVO, so no CA certificate is attached. Offline,
        // serviceType is ignored and the stored-hash check decides the answer.
        if (NetworkUtils.isNetworkAvailable(ctx)) {
            login(ctx, mCurWData, emmHandler, new AppCanCertVO(), loginInfo, serviceType);
        } else {
            offLineLogin(ctx, emmHandler, loginInfo);
        }
    }

    /**
     * 使用证书登录
     */
    public void login(Context ctx, EMMWWidgetData mCurWData,
                      EUExEMM.EMMHandler emmHandler, JSONObject loginInfo,
                      AppCanCertVO certInfo) {
        // Certificate login. It does not check the network and always goes online. With isCaAuth,
        // a loginName is required, and the certificate path stored for it decides between logging
        // in now and first fetching the certificate.
        boolean isDataReady = true;
        String loginName = loginInfo.optString("loginName");
        try {
            if (certInfo.isCaAuth) {
                if (!TextUtils.isEmpty(loginName)) {
                    certInfo.userName = loginName;
                } else {
                    // A missing loginName lands in the catch below, which marks loginInfo as
                    // failed and sends it under code 3 instead of making a request.
                    throw new Exception("Wrong Cert Params");
                }
                String certPath = EMMUtils.getCertPathByLoginName(ctx, loginName);
                // No local certificate yet: the login is parked in the temp fields and a
                // certificate query (code 12) starts. loginAfterLoadCert finishes the login later.
                if (TextUtils.isEmpty(certPath)) {
                    isLogining = true;
                    mTempCertInfo = certInfo;
                    mTempLoginInfo = loginInfo;
                    queryUserCertFile(ctx, mCurWData, emmHandler, certInfo);
                    return;
                } else {
                    certInfo.certPath = certPath;
                    EMMHttpURLConnection.setAppCanCertificate(certInfo);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.oe("login", e);
            isDataReady = false;

            try {
                loginInfo.put("status", "fail");
                loginInfo.put("info", EUExUtil.getString("plugin_uexemm_parm_error"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
        LogUtils.logDebug("Login " + loginName);
        if (isDataReady) {
            login(ctx, mCurWData, emmHandler, certInfo, loginInfo);
        } else {
            emmHandler.send2Callback(loginInfo.toString(),
                    3);
        }
    }

    /**
     * Resumes the login parked by the certificate login method. It applies the fetched certificate
     * info and sends the saved login. It relies on that method having filled mTempCertInfo and
     * mTempLoginInfo first.
     */
    public void loginAfterLoadCert(Context ctx, EMMWWidgetData mCurWData,
                                   EUExEMM.EMMHandler emmHandler, String certPath) {
        isLogining = false;
        EMMHttpURLConnection.setAppCanCertificate(mTempCertInfo);
        login(ctx, mCurWData, emmHandler, mTempCertInfo, mTempLoginInfo);
    }

    /**
     * Uses serviceType 1, so loginInfo must carry a jwtKey for the request to be JWT-based.
     */
    public void loginGrid(Context mCtx, EMMWWidgetData mCurWData,
                          EUExEMM.EMMHandler emmHandler, JSONObject loginInfo) {
        login(mCtx, mCurWData, emmHandler, loginInfo, 1);
    }

    /**
     * Request code 9. A caller-supplied accessToken is kept; otherwise the current app's token is
     * added. A jwtKey is moved out of the body into the EMMAppVO, making it a serviceType 1
     * request. A null argument produces a body holding only the access token.
     */
    public void logout(Context ctx, EMMWWidgetData mCurWData,
                       EUExEMM.EMMHandler emmHandler, JSONObject newLogoutInfo) {
        JSONObject jsonObject = newLogoutInfo;
        EMMAppVO appVo = new EMMAppVO();
        try {
            if (newLogoutInfo != null) {
                if (!newLogoutInfo.has("accessToken")) {
                    newLogoutInfo.put("accessToken", EMMTokenUtils.getAccessTokenByAppId(ctx, mCurWData.m_appId));
                }
                if (newLogoutInfo.has("jwtKey")) {
                    appVo.serviceType = 1;
                    appVo.jwtKey = newLogoutInfo.optString("jwtKey");
                    newLogoutInfo.remove("jwtKey");
                }
                jsonObject = newLogoutInfo;
            } else {
                jsonObject = new JSONObject();
                jsonObject.put("accessToken", EMMTokenUtils.getAccessTokenByAppId(ctx, mCurWData.m_appId));
            }
            if (PLATFORM_VERSION != 3) {
                jsonObject.put("softToken", EMMTokenUtils.getSoftToken(ctx, mCurWData));
                jsonObject = EMMDataMgr.putDataToJsonObj(jsonObject);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        sEmmThread = EMMThread.getPostThread(ctx, emmHandler, mCurWData,
                9, jsonObject, new AppCanCertVO(), appVo);
        sEmmThread.start();

    }

    public void outputLogFile(Context context) {
        LogUtils.outputLogcatInfo(context);
    }

    /**
     * 查询用户证书
     */
    public void queryUserCertFile(Context ctx, EMMWWidgetData mCurWData, EUExEMM.EMMHandler emmHandler, AppCanCertVO certVO) {
        // Starts a certificate-fetch thread under code 12 for the user in certVO; the login waits
        // until loginAfterLoadCert is called.
        sEmmThread = EMMThread.getGetCertDataThread(ctx, emmHandler,
                mCurWData, 12, certVO);
        sEmmThread.start();
    }

    /**
     * 用户注册
     */
    public void regist(Context ctx, EMMWWidgetData mCurWData,
                       EUExEMM.EMMHandler emmHandler, JSONObject registInfo) {
        // Registration, request code 2. For versions other than 3, a first start for the tenant
        // account reports code 24 and sends nothing; otherwise tenantAccount and appId are added
        // to the caller's object before wrapping.
        JSONObject jsonObject = registInfo;
        if (PLATFORM_VERSION != 3) {
            try {
                String account = EMMUtils.getTenantAccount(ctx);
                if (EMMUtils.isAppFirstStart(account)) {
                    mEMM.cbHandler.send2Callback(null, 24);
                    return;
                }
                jsonObject.put("tenantAccount", account);
                jsonObject.put("appId", mCurWData.m_appId);
                jsonObject = EMMDataMgr.putDataToJsonObj(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sEmmThread = EMMThread.getPostThread(ctx, emmHandler, mCurWData,
                2, jsonObject);
        sEmmThread.start();
    }

    /**
     * 解除用户关联/禁用软证书
     */
    public void releaseUserRelation(Context ctx, EMMWWidgetData mCurWData,
                                    EUExEMM.EMMHandler emmHandler, JSONObject softTokenInfo) {
        // Request code 13, built like bindUserRelation: softToken is added and wrapped unless the
        // version is 3.
        JSONObject jsonObject = softTokenInfo;
        if (PLATFORM_VERSION != 3) {
            try {
                jsonObject.put("softToken", EMMTokenUtils.getSoftToken(ctx, mCurWData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonObject = EMMDataMgr.putDataToJsonObj(jsonObject);
        }
        sEmmThread = EMMThread.getPostThread(ctx, emmHandler, mCurWData,
                13, jsonObject);
        sEmmThread.start();
    }

    public void removeAccessToken(Context mCtx, String mAppId) {
        EMMTokenUtils.removeAccessTokenByAppId(mCtx, mAppId);
    }

    public void saveGridListInfo(Context mCtx, String eMMAppVoListJson) {
        EMMDataMgr.saveGridListInfo(mCtx, eMMAppVoListJson);
    }

    /**
     * 缓存登录属性
     */
    public void saveLoginProperty(Context mCtx, String loginProperty) {
        // Keeps the login property in the in-memory map (except on version 3) and, when offline
        // login is enabled, in preferences. Both are keyed by tenant account, which
        // getLoginProperty and getLoginPropertyOffLine read.
        if (PLATFORM_VERSION != 3) {
            loginPropertyMap.put(EMMUtils.getTenantAccount(mCtx), loginProperty);
        }
        if (mAppStatus.isOfflineLogin) {
            SharedPrefUtils.putString(mCtx, "loginPropertyResult", EMMUtils.getTenantAccount(mCtx), loginProperty);
        }
    }

    public void setAppStatus(AppStatusVO appStatus) {
        // Must run before any method that reads mAppStatus; it also sets whether Http checks that
        // the server certificate is trusted.
        mAppStatus = appStatus;
        Http.setCheckTrustCert(mAppStatus.isCheckService);
    }

    public void setClientCertVO(String path, String pwd) {
        certPath = path;
        certPwd = pwd;
    }

    public void setEUExEMMInstance(EUExEMM eUExEMM) {
        // The first instance set wins; later calls are ignored.
        if (mEMM == null) {
            mEMM = eUExEMM;
        }
    }

    /**
     * 设置事件
     */
    public void setEvent(String key, String eventId, String jsonStr) {
        AnalyticsAgent.setEvent(key, eventId, jsonStr);
    }

    /**
     * 生产token
     */
    public void ssoLogin(Context ctx, EMMWWidgetData mCurWData,
                         EUExEMM.EMMHandler emmHandler, JSONObject ssoLoginInfo) {
        // Request code 4, with the softToken added and wrapped unless the version is 3.
        JSONObject jsonObject = ssoLoginInfo;
        if (PLATFORM_VERSION != 3) {
            try {
                jsonObject.put("softToken", EMMTokenUtils.getSoftToken(ctx, mCurWData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonObject = EMMDataMgr.putDataToJsonObj(jsonObject);
        }
        sEmmThread = EMMThread.getPostThread(ctx, emmHandler, mCurWData,
                4, jsonObject);
        sEmmThread.start();
    }

    /**
     * 验证绑定信息是否正确
     */
    public void validateBindCode(Context ctx, EMMWWidgetData mCurWData,
                                 EUExEMM.EMMHandler emmHandler, JSONObject validateInfo) {
        // Request code 8 sends validateInfo unchanged in every version.
        sEmmThread = EMMThread.getPostThread(ctx, emmHandler, mCurWData,
                8, validateInfo);
        sEmmThread.start();
    }

    /**
     * 验证用户信息是否正确
     */
    public void validateCode(Context ctx, EMMWWidgetData mCurWData,
                             EUExEMM.EMMHandler emmHandler, JSONObject validateInfo) {
        // Request code 6 sends validateInfo unchanged in every version.
        JSONObject jsonObject = validateInfo;
        sEmmThread = EMMThread.getPostThread(ctx, emmHandler, mCurWData,
                6, jsonObject);
        sEmmThread.start();
    }

    /**
     * Request code 15. The body holds only jwtToken and appId and is not wrapped. userId and
     * jwtkey go into a request-header object instead.
     */
    public void valitionJwtToken(Context ctx,
                                 EMMWWidgetData mCurWData, EUExEMM.EMMHandler emmHandler, ValitionJwtTokenVO tokenVO) {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("jwtToken", tokenVO.jwtToken);
            jsonObject.put("appId", mCurWData.m_appId);
            sEmmThread = EMMThread.getPostThread(ctx, emmHandler, mCurWData, 15,
                    jsonObject, new HttpRequestHeadVO(tokenVO.userId, tokenVO.jwtkey));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sEmmThread.start();

    }

    /**
     * 应用启动/检更
     */
    public void widgetStartReport(Context ctx, EMMWWidgetData mCurWData,
                                  EUExEMM.EMMHandler emmHandler, boolean widgetStart, EMMAppVO appVo) {
        // For versions other than 3, appVo must be non-null and carry a tenant account. An empty
        // account reports code 24 and nothing starts; otherwise the account is saved before
        // startup.
        if (PLATFORM_VERSION != 3) {
            String account = appVo.tenantAccount;
            LogUtils.logDebug("tenantAccount:" + account);
            if (TextUtils.isEmpty(account)) {
                emmHandler.send2Callback(null, 24);
                return;
            }
            EMMUtils.saveTenantAccount(ctx, appVo.tenantAccount, false);
        }
        widgetStartup(ctx, mCurWData, emmHandler, widgetStart, appVo);
    }

    /**
     * startup
     *
     */
    public void widgetStartup(final Context ctx,
                              final EMMWWidgetData wData, EUExEMM.EMMHandler emmHandler, boolean widgetStart, EMMAppVO appVo) {
        // While no IP location has been requested, ctx is cast to Activity, so it must be one; the
        // lookup is posted to the UI thread.
        if(!isGetIpLocation) {
            Activity activity = (Activity) ctx;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IPLocation.getIPLocation(ctx, wData.m_appId);
                }
            });
        }
        int serviceType=EMMUtils.getServiceTypeForAppid(ctx, wData.m_appId);
        String jwtKey=EMMUtils.getJwtKeyForAppid(ctx, wData.m_appId);
        // Values the caller supplies with a non-empty jwtKey win. Otherwise serviceType and jwtKey
        // come from the values stored for the app id; a null appVo gets a new one filled the same
        // way.
        if(appVo == null) {
            appVo = new EMMAppVO();
            appVo.serviceType = serviceType;
            appVo.jwtKey = jwtKey;
        }else{
            if(TextUtils.isEmpty(appVo.jwtKey)) {
                appVo.serviceType = serviceType;
                appVo.jwtKey = jwtKey;
            }
        }

        // Startup request code 0. The gray-release check below runs right after the thread starts,
        // without waiting for its result.
        sEmmThread = EMMThread.widgetStartupThread(ctx, emmHandler, wData,
                0, widgetStart,appVo);
        sEmmThread.start();

        GrayRelease.checkGrayReleaseNewVersion(ctx, s_rootWgt);
    }
}
