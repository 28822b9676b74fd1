/*
 * Bridges a JavaScript plugin interface to a shared EMMAgent singleton: each public method takes
 * the raw string arguments from script, parses or validates them, and either answers at once or
 * hands the work to the agent together with this instance's EMMHandler. Results come back as a
 * string plus an integer id through EMMHandler.send2Callback, which substitutes a network-failure
 * payload for empty results of network calls and then maps each id to a named uexEMM.* JavaScript
 * callback. Callbacks arriving through onJsCallback before initEMM has run are queued in a static
 * list and flushed by initEMM, so script may call initEMM after other calls. Per-widget state
 * (widget data and the SharedPreferences name) is fixed in the constructor, while the login info,
 * the pending queue and the init flag are static and shared by every instance.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.sytavik.wbpalmstar.engine.DataHelper;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.AppEncryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMURLMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.StringUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMAppVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.LoginPropertyOptionVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.SubWidgetBindDeviceVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.ValitionJwtTokenVO;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Every method called from script receives its arguments as a String array whose length decides
 * which branch runs; arguments beyond those read are ignored.
 */
public class EUExEMM extends EUExBase {

    /**
     * The string constants below are the JavaScript function names passed to jsCallback; each is
     * paired with one EMMHandler id inside send2Callback.
     */
    private final static String EMM_errorCallback = "uexEMM.onError";
    private static final String ON_appFirstStart = "uexEMM.onAppFirstStart";
    private final static String CB_getAppParams = "uexEMM.cbUpdateParams";
    private final static String CB_getAccessToken = "uexEMM.cbGetAccessToken";
    private final static String CB_getDisablePlugins = "uexEMM.cbGetDisablePlugins";
    private final static String CB_getDisableWindows = "uexEMM.cbGetDisableWindows";
    private static final String CB_getVerificationImage = "uexEMM.cbGetVerificationImage";
    private static final String CB_fileEncrypt = "uexEMM.cbFileEncrypt";
    private static final String CB_fileDecrypt = "uexEMM.cbFileDecrypt";
    private static final String CB_getWidgetInfo = "uexEMM.cbGetWidgetInfo";
    private final static String CB_getSoftToken = "uexEMM.cbGetSoftToken";
    private final static String CB_reportResult = "uexEMM.cbGetWidgetReportResult";
    private static final String CB_getLoginProperty = "uexEMM.cbGetLoginProperty";
    private static final String CB_regist = "uexEMM.cbRegist";
    private static final String CB_login = "uexEMM.cbLogin";
    private static final String ON_StartReportComplete = "uexEMM.onStartReportComplete";
    private static final String CB_ssoLogin = "uexEMM.cbSsoLogin";
    private static final String CB_bindUserRelation = "uexEMM.cbBindUserRelation";
    private static final String CB_validateCode = "uexEMM.cbValidateCode";
    private static final String CB_boundOtherInfo = "uexEMM.cbBoundOtherInfo";
    private static final String CB_validateBindCode = "uexEMM.cbValidateBindCode";
    private static final String CB_logout = "uexEMM.cbLogout";
    private static final String CB_changePassword = "uexEMM.cbChangePassword";
    private static final String ON_widgetPatchUpdate = "uexEMM.onWidgetPatchUpdate";
    private static final String CB_releaseUserRelation = "uexEMM.cbReleaseUserRelation";
    private static final String CB_initEMM = "uexEMM.cbInitEMM";
    private static final String CB_getEMMHost = "uexEMM.cbGetEMMHost";
    private static final String CB_valitionJwtToken = "uexEMM.cbValitionJwtToken";
    private static final String CB_getTenantAccount = "uexEMM.cbGetTenantAccount";
    private static final String CB_getGridList = "uexEMM.cbGetGridList";

    /**
     * Holds the arguments of the most recent login call; the CB_LOGIN branch of send2Callback
     * reads it to save an offline login result, so it must be set by login before that result
     * arrives.
     */
    private static JSONObject loginInfoStr = new JSONObject();
    /**
     * Callbacks that arrive through onJsCallback before initEMM has run; static, so every plugin
     * instance shares one queue, and it is emptied only by initEMM.
     */
    private static LinkedList<EMMHandler.CbHandlerInfo> initCbList = new LinkedList<>();
    /**
     * Goes true once initEMM has run and is never reset, so for the rest of the process
     * onJsCallback delivers immediately.
     */
    private static boolean isEMMInit = false;

    /**
     * Process-wide agent that performs the actual operations and reports back through cbHandler.
     */
    private EMMAgent mEMMAgent;
    /**
     * Widget data converted for plugin use; a child widget under widget/plugin gets the root
     * widget's data (see getWidgetData).
     */
    private EMMWWidgetData mCurWData;
    /**
     * Public so that onJsCallback can reach the handler of whichever instance is registered with
     * the agent.
     */
    public EMMHandler cbHandler;
    private String mSPName; //保存SP的name

    /**
     * The order matters: the agent is initialized and told about this instance before the widget
     * data is read, so the agent's getEUExEMMInstance (used by onJsCallback) returns the newest
     * instance.
     */
    public EUExEMM(Context context, EBrowserView eBrowserView) {
        super(context, eBrowserView);
        mEMMAgent = EMMAgent.getInstance();
        mEMMAgent.initEMM(mContext);
        cbHandler = new EMMHandler();
        mEMMAgent.setEUExEMMInstance(this);
        mCurWData = EngineWDataManager.wWidgetData2Plugin(getWidgetData(eBrowserView));
        // Type 0 is the main widget: it takes its appkey from a resource string passed through
        // AppEncryption.decodeStr and uses the base preference name.
        if (mCurWData.m_wgtType == 0){
            mCurWData.m_appkey = AppEncryption.decodeStr(EUExUtil.getString("appkey"));
            mSPName = "saveData";
        }else{
            // Child widgets get their own preference file keyed by appId, so appId "123" reads and
            // writes "saveData123" and never sees the main widget's disabled plugin or window
            // lists.
            mSPName = "saveData" + mCurWData.m_appId;
        }
    }

    //widget/plugin路径下的子widget使用主widget的数据
    private WWidgetData getWidgetData(EBrowserView eBrowserView) {
        // Picks the data source: a widget of non-zero type whose index URL contains
        // "widget/plugin" is served with the root widget's data, every other widget with its own.
        WWidgetData wWidgetData = eBrowserView.getCurrentWidget();
        String url = wWidgetData.m_indexUrl;
        if (wWidgetData.m_wgtType != 0
                && url.contains("widget/plugin")) {
                return eBrowserView.getRootWidget();
        } else {
            return wWidgetData;
        }
    }

    /**
     * Returns false for the base class's clean hook; no state of this plugin is released there.
     */
    @Override
    protected boolean clean() {
        return false;
    }

    /**
     * Static hook meant to run when an activity is created; it reads the "enableScreenshot" flag
     * from the "app" preference file, defaulting to true.
     */
    public static void onActivityCreate(Context context) {
        LogUtils.logDebug("onActivityCreate");
        boolean enableScreenShot = SharedPrefUtils.getBoolean(context, "app", "enableScreenshot", true);
        LogUtils.logDebug("enableScreenShot:" + enableScreenShot);
        // Only when screenshots are disabled and the context is an Activity does it add
        // FLAG_SECURE, which keeps the window's content out of screenshots and non-secure
        // displays; a non-Activity context is left as is.
        if (!enableScreenShot) {
            if (context instanceof Activity) {
                ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }

    /**
     * Answers script with {"status":"ok"} under CB_INIT_EMM first, then replays every callback
     * queued by onJsCallback in arrival order, each through the handler it was queued with.
     */
    public void initEMM(String[] param) {
        LogUtils.logDebug("into initEMM");
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("status", "ok");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cbHandler.send2Callback(jsonObj.toString(), EMMHandler.CB_INIT_EMM);
        LogUtils.logDebug("initCbList.size() = " + initCbList.size());
        // The list is cleared and the flag set only after the loop, so any callback queued while
        // the loop runs is either replayed by it or, if added after, still removed by clear.
        for(int i = 0; i < initCbList.size(); i++) {
            EMMHandler.CbHandlerInfo info = initCbList.get(i);
            info.mEMMHandler.send2Callback(info.result, info.what);
        }
        initCbList.clear();
        // From here on onJsCallback stops queuing and sends directly.
        isEMMInit = true;
    }

    /**
     * Calls back with the host read by EMMUtils; if that throws, script receives an empty string
     * instead of an error.
     */
    public void getEMMHost(String[] param) {
        LogUtils.logDebug("into getEMMHost");
        String emmHost = "";
        try {
            emmHost = EMMUtils.getEMMHost(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        jsCallback(CB_getEMMHost, 0, 0, emmHost);
    }

    /**
     * 读取应用参数。
     */
    public void updateParams(String[] param) {
        // Online parameters are read for this widget's preference name; CB_GET_ONLINE_PAR is an
        // offline id, so an empty result is delivered as empty rather than turned into a network
        // error.
        LogUtils.logDebug("into updateParams");
        cbHandler.send2Callback(mEMMAgent.getOnlineParams(mContext, mSPName),
            EMMHandler.CB_GET_ONLINE_PAR);
    }

    /**
     * 设置EMM Host。
     */
    public void setEMMHost(String[] param) {
        // Expects a JSON object with key "EMMHost"; with no argument nothing happens, and invalid
        // JSON is only logged.
        LogUtils.logDebug("into setEMMHost");
        try {
            if (param.length > 0) {
                JSONObject json = new JSONObject(param[0]);
                // A missing key yields an empty string from optString, which is still stored and
                // passed to initUrl.
                String emmHost = json.optString("EMMHost");
                //记录EMM Host到本地存储
                SharedPrefUtils.putString(mContext, "app", "emmHost", emmHost);
                EMMURLMgr.initUrl(emmHost,null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始应用更新、上报设备信息。
     */
    public void widgetStartReport(String[] param) {
        // Runs the startup report for the main widget only.
        LogUtils.logDebug("widgetStartReport");
        LogUtils.logDebug("m_wgtType=" + mCurWData.m_wgtType);
        // 子widget暂不走检测更新
        if (mCurWData.m_wgtType != 0) {
            return;
        }

        // Always false here; the foreground path is the only one this method drives.
        boolean isBackgroundStartReport = false;
        // Exactly one argument is parsed as an EMMAppVO and sent to widgetStartReport; any other
        // count calls widgetStartup with a null app object.
        if (1 == param.length) {
            EMMAppVO appVO = DataHelper.gson.fromJson(param[0], EMMAppVO.class);
            mEMMAgent.widgetStartReport(mContext, mCurWData, cbHandler,
                isBackgroundStartReport, appVO);
        } else {
            mEMMAgent.widgetStartup(mContext, mCurWData, cbHandler,
                isBackgroundStartReport, null);
        }
    }

    /**
     * Passes the agent's widget info for the current widget straight to the CB_GET_WIDGET_INFO
     * callback.
     */
    public void getWidgetInfo(String[] param) {
        LogUtils.logDebug("getWidgetInfo");
        cbHandler.send2Callback(mEMMAgent.getWidgetInfo(mContext, mCurWData),
            EMMHandler.CB_GET_WIDGET_INFO);
    }

    public void getTenantAccount(String[] param){
        LogUtils.logDebug("getTenantAccount");

        // The tenant account is requested and returned only when the platform version is not 3; on
        // version 3 script gets no callback at all.
        if(EMMAgent.PLATFORM_VERSION != 3){
            cbHandler.send2Callback(mEMMAgent.getTenantAccount(mContext),
                    EMMHandler.CB_GET_TENANT_ACCOUNT);
        }
    }
    /**
     * 获取上次上报结果。
     *
     * @param param 暂未用到
     */
    public void getWidgetReportResult(String[] param) {
        // Delivered under CB_WIDGET_START_REPORT, the same id the agent uses after a report, so
        // script sees it through uexEMM.cbGetWidgetReportResult either way.
        LogUtils.logDebug("getWidgetReportResult");
        cbHandler.send2Callback(mEMMAgent.getWidgetReportResult(mContext, mCurWData),
            EMMHandler.CB_WIDGET_START_REPORT);
    }

    /**
     * 获取AccessToken。
     *
     * @param param 可选的appId，缺省为当前widget的appId
     */
    public void getAccessToken(String[] param) {
        // Defaults to the current widget's appId; a first argument, if present, replaces it, so
        // one widget can ask for another's token.
        String appId = mCurWData.m_appId;
        if (param.length > 0) {
            appId = param[0];
        }
        final String accessToken = mEMMAgent.getAccessToken(mContext, appId);
        // CB_GET_ACCESSTOKEN is one of the ids whose result send2Callback masks as "***" in the
        // log.
        cbHandler.send2Callback(accessToken, EMMHandler.CB_GET_ACCESSTOKEN);
    }

    /**
     * 移除AccessToken。
     *
     * @param param 可选的appId，缺省为当前widget的appId
     */
    public void removeAccessToken(String[] param) {
        // Same appId rule as getAccessToken; no callback is sent after removal.
        String appId = mCurWData.m_appId;
        if (param.length > 0) {
            appId = param[0];
        }
        mEMMAgent.removeAccessToken(mContext, appId);
    }

    /**
     * 获取禁用插件列表。
     *
     * @param param 无参数
     */
    public void getDisablePlugins(String param[]) {
        // Reads the stored list from this widget's own preference file, defaulting to an empty
        // string when nothing has been saved.
        String plugins = SharedPrefUtils.getString(mContext, mSPName, "disablePlugins", "");
        cbHandler.send2Callback(plugins, EMMHandler.CB_GET_DIS_PLU);
    }

    /**
     * 获取禁用窗口列表。
     *
     * @param param 无参数
     */
    public void getDisableWindows(String param[]) {
        // Same lookup as getDisablePlugins but for the "disableWindows" key; an empty default
        // reaches script unchanged because CB_GET_DIS_WIN is an offline id.
        String windows = SharedPrefUtils.getString(mContext, mSPName, "disableWindows", "");
        cbHandler.send2Callback(windows, EMMHandler.CB_GET_DIS_WIN);
    }

    /**
     * 获取SoftToken。
     *
     * @param param 无参数
     */
    public void getSoftToken(String[] param) {
        LogUtils.logDebug("getSoftToken");
        // Like the access token, the soft token result is masked in the debug log by
        // send2Callback.
        cbHandler.send2Callback(mEMMAgent.getSoftToken(mContext, mCurWData),
            EMMHandler.CB_GET_SOFT_TOKEN);
    }

    public void disableCheckAppStatus(String[] param) {
        LogUtils.logDebug("into disableCheckAppStatus");
        // No callback; the agent is only told to stop its app status checks.
        mEMMAgent.disableCheckAppStatus();
    }

    /**
     * With one argument performs a normal login; with two, the second is either certificate JSON
     * or a login type number, where 1 selects grid login.
     */
    public void login(String[] param) {
        LogUtils.logDebug("into login");
        // The first argument replaces the shared loginInfoStr and gets "isFirstLogin" set to the
        // string "false"; if it is not valid JSON the whole call ends here and the previous login
        // info is kept.
        if (param.length > 0) {
            try {
                loginInfoStr = new JSONObject(param[0]);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            try {
                loginInfoStr.put("isFirstLogin", String.valueOf(false));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (1 == param.length) {
            mEMMAgent.login(mContext, mCurWData, cbHandler, loginInfoStr);
        } else if (2 == param.length) {
            // Trial parse: only a second argument that parses as a JSON object counts as
            // certificate info; the parsed object is discarded and the raw string is parsed again
            // by EMMDataMgr.
            boolean hasCertInfo = false;
            try {
                new JSONObject(param[1]);
                hasCertInfo = true;
            } catch (JSONException e) {
                //可能是grid登录
            }
            if (hasCertInfo) {//证书登录
                AppCanCertVO appCanCertVO = EMMDataMgr.parseCertInfoJson(param[1]);
                mEMMAgent.login(mContext, mCurWData, cbHandler, loginInfoStr, appCanCertVO);
            } else {
                // Reached when the second argument is not a JSON object; it is read as an integer
                // and any value other than 1 leads to no login call and no callback.
                int loginType = Integer.parseInt(param[1]);
                if (1 == loginType) {
                    //是grid登录
                    mEMMAgent.loginGrid(mContext, mCurWData, cbHandler, loginInfoStr);
                }
            }
        } else if (3 == param.length) {
            //三个参数时不做处理
        } else {
            // Covers zero or more than three arguments; nothing is sent to script.
            LogUtils.logError("login params error, len = " + param.length);
        }
    }

    //获取登录配置属性
    public void getLoginProperty(String[] param) {
        LogUtils.logDebug("getLoginProperty");
        // On platform version 3 the options argument is always ignored; otherwise it is used only
        // when exactly one argument is given.
        boolean isHasParam = false;
        if (EMMAgent.PLATFORM_VERSION != 3){
            isHasParam = 1 == param.length ? true : false;
        }

        if (isHasParam) {
            LoginPropertyOptionVO optionVO = EMMDataMgr.parseLoginPropertyInfo(param[0]);
            mEMMAgent.getLoginProperty(mContext, mCurWData, cbHandler, optionVO);
        } else {
            mEMMAgent.getLoginProperty(mContext, mCurWData, cbHandler);
        }
    }

    //获取GridList
    public void getGridList(String[] param) {
        // The result returns under CB_GET_GRID_LIST, where send2Callback also saves it through the
        // agent.
        LogUtils.logDebug("getGridList");
        mEMMAgent.getGridList(mContext, mCurWData, cbHandler);
    }

    //注册
    public void regist(String[] param) {
        // Needs one JSON argument; without it, or with invalid JSON, no request is made and no
        // callback is sent.
        if (param.length > 0) {
            LogUtils.logDebug("Regist " + param[0]);
            try {
                mEMMAgent.regist(mContext, mCurWData, cbHandler, new JSONObject(param[0]));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //获取用户验证码
    public void getVerificationImage(String[] param) {
        LogUtils.logDebug("getVerificationImage");
        // Any exception from the agent is logged only, so script then gets no verification image
        // callback.
        try {
            mEMMAgent.getVerificationImage(mContext, mCurWData, cbHandler);
        } catch (Exception e) {
            LogUtils.oe("getVerificationImage", e);
            e.printStackTrace();
        }
    }

    // 设置子widget是否绑定到设备
    public void setSubWidgetIsBindDevice(String[] param) {
        LogUtils.logDebug("setSubWidgetIsBindDevice");
        // Expects a JSON object in the first argument, read as appId and isBindDevice; there is no
        // length check and no callback.
        SubWidgetBindDeviceVO deviceVO = DataHelper.gson.fromJson(param[0], SubWidgetBindDeviceVO.class);
        EMMUtils.setSubWidgetIsBindDevice(mContext, deviceVO.appId, deviceVO.isBindDevice);
    }

    //文件加密
    public void fileEncrypt(String[] param) {
        LogUtils.logDebug("fileEncrypt");
        // Needs the file argument; with none it logs and returns without a callback.
        if (param.length < 1) {
            LogUtils.logError("fileEncrypt paramsError");
            return;
        }
        mEMMAgent.fileEncrypt(mContext, mCurWData, cbHandler, param[0]);
    }

    //文件解密
    public void fileDecrypt(String[] param) {
        LogUtils.logDebug("fileDecrypt");
        // Needs two arguments, both handed to the agent in order; fewer means a logged error and
        // no callback.
        if (param.length < 2) {
            LogUtils.logError("fileDecrypt paramsError");
            return;
        }
        mEMMAgent.fileDecrypt(mContext, mCurWData, cbHandler, param[0], param[1]);
    }

    //退出
    public void logout(String[] param) {
        LogUtils.logDebug("logout");
        try {
            // A first argument must be a JSON object; a parse failure is caught by the general
            // handler below and no logout is performed, while no argument logs out with null
            // options.
            if (param.length > 0) {//带参数
                String data = param[0];
                LogUtils.logDebug("logout " + data);
                mEMMAgent.logout(mContext, mCurWData, cbHandler, new JSONObject(data));
            } else {//不带参数
                mEMMAgent.logout(mContext, mCurWData, cbHandler, null);
            }
        } catch (Exception e) {
            LogUtils.oe("logout", e);
            e.printStackTrace();
        }
    }

    //绑定其他信息
    public void boundOtherInfo(String[] param) {
        // Like the other single-JSON-argument calls: nothing happens on a missing argument or
        // invalid JSON.
        if (param.length > 0) {
            String data = param[0];
            LogUtils.logDebug("boundOtherInfo " + data);
            try {
                mEMMAgent.boundOtherInfo(mContext, mCurWData, cbHandler, new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void changePassword(String[] param) {
        if (param.length > 0) {
            String data = param[0];
            // 不输出参数内容，其中含有密码
            LogUtils.logDebug("Login ");
            // The parsed JSON, which contains the password, goes to the agent; the result arrives
            // under CB_WIDGET_CHANGEPSW.
            try {
                mEMMAgent.changePassword(mContext, mCurWData, cbHandler, new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void bindUserRelation(String[] param) {
        // The argument is logged in full before parsing; invalid JSON stops the call without a
        // callback.
        if (param.length > 0) {
            String data = param[0];
            LogUtils.logDebug("bindUserRelation " + data);
            try {
                mEMMAgent.bindUserRelation(mContext, mCurWData, cbHandler, new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //解除用户绑定关系
    public void releaseUserRelation(String[] param) {
        // Result returns under CB_RELEASE_USER_RELATION; an absent or invalid argument produces no
        // request.
        if (param.length > 0) {
            String data = param[0];
            LogUtils.logDebug("releaseUserRelation " + data);
            try {
                mEMMAgent.releaseUserRelation(mContext, mCurWData, cbHandler, new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //用户验证（协同）
    public void validateCode(String[] param) {
        // Only available on platform version 3; on other versions the call returns silently
        // without an error callback.
        if (EMMAgent.PLATFORM_VERSION != 3){
            return;
        }

        if (param.length > 0) {
            String data = param[0];
            LogUtils.logDebug("validateCode " + data);
            try {
                mEMMAgent.validateCode(mContext, mCurWData, cbHandler, new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //验证绑定码
    public void validateBindCode(String[] param) {
        // Needs one JSON argument, as with the other binding calls.
        if (param.length > 0) {
            String data = param[0];
            LogUtils.logDebug("validateBindCode " + data);
            try {
                mEMMAgent.validateBindCode(mContext, mCurWData, cbHandler, new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //单点登录
    public void ssoLogin(String[] param) {
        // The JSON argument is logged and then passed to the agent; its result comes back under
        // CB_SSO_LOGIN.
        if (param.length > 0) {
            String data = param[0];
            LogUtils.logDebug("ssoLogin " + data);
            try {
                mEMMAgent.ssoLogin(mContext, mCurWData, cbHandler, new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 输出日志文件
     */
    public void outputLogFile(String[] param) {
        LogUtils.logDebug("outputLogFile");
        // No callback; the agent writes its log file.
        mEMMAgent.outputLogFile(mContext);
    }

    /**
     * 上报事件数据
     */
    public void beginEvent(String[] param){
        LogUtils.logDebug("beginEvent");

        // Event reporting exists only on platform version 3; other versions get an error callback
        // with code 1 instead.
        if (EMMAgent.PLATFORM_VERSION == 3) {
            try {
                String eventId = null;
                String label = null;
                String acc = null;

                // One to three arguments fill eventId, label and acc in that order, leaving the
                // rest null; zero or more than three arguments return silently.
                if (param.length == 3){
                    eventId = param[0];
                    label = param[1];
                    acc = param[2];
                } else if (param.length == 2) {
                    eventId = param[0];
                    label = param[1];
                } else if (param.length == 1){
                    eventId = param[0];
                }else{
                    return;
                }
                // The event is sent only for a non-empty eventId while the browser view still has
                // a window.
                if(!TextUtils.isEmpty(eventId) && mBrwView.getBrowserWindow() != null){
                    mEMMAgent.beginEvent(mCurWData.m_appId, eventId, label, acc);
                }
            } catch (Exception e){
                LogUtils.oe("beginEvent", e);
                e.printStackTrace();
            }
        } else {
            LogUtils.logDebugO("not emm3.0 plugin, without method beginEvent!");
            cbHandler.send2Callback(EMMUtils.getErrorCallbakMsg(1, "not emm3.0 plugin, without method beginEvent!"),
                    EMMHandler.EMMErrorCallback);

        }
    }

    public void setEvent(String[] param) {
        LogUtils.logDebug("setEvent");

        if (EMMAgent.PLATFORM_VERSION == 3) {
            try {
                String eventId = null;
                String acc = null;
                // Unlike beginEvent and endEvent, the window check comes first, so without a
                // window the argument count is never checked.
                if(mBrwView.getBrowserWindow() != null) {
                    // Two arguments give eventId and acc, one gives only eventId; any other count
                    // returns without reporting.
                    if (param.length == 2){
                        eventId = param[0];
                        acc = param[1];
                    } else if (param.length == 1){
                        eventId = param[0];
                    }else{
                        return;
                    }
                    if(!TextUtils.isEmpty(eventId)){
                        mEMMAgent.setEvent(mCurWData.m_appId, eventId, acc);
                    }
                }
            } catch (Exception e){
                LogUtils.oe("setEvent", e);
                e.printStackTrace();
            }
        } else {
            LogUtils.logDebugO("not emm3.0 plugin, without method setEvent!");
            cbHandler.send2Callback(EMMUtils.getErrorCallbakMsg(1, "not emm3.0 plugin, without method setEvent!"),
                    EMMHandler.EMMErrorCallback);

        }
    }

    /**
     * 上报事件数据
     */
    public void endEvent(String[] param){
        LogUtils.logDebug("endEvent");

        // Same version gate as beginEvent, with one or two arguments mapped to eventId and label.
        if (EMMAgent.PLATFORM_VERSION == 3) {
            try {
                String eventId = null;
                String label = null;
                if (param.length == 2){
                    eventId = param[0];
                    label = param[1];
                } else if (param.length == 1){
                    eventId = param[0];
                } else{
                    return;
                }
                // An empty eventId or a view without a window means nothing is reported and no
                // callback is sent.
                if(!TextUtils.isEmpty(eventId) && mBrwView.getBrowserWindow() != null){
                    mEMMAgent.endEvent(mCurWData.m_appId, eventId, label);
                }
            } catch (Exception e){
                LogUtils.oe("endEvent", e);
                e.printStackTrace();
            }

        } else {
            LogUtils.logDebugO("not emm3.0 plugin, without method endEvent!");
            cbHandler.send2Callback(EMMUtils.getErrorCallbakMsg(1, "not emm3.0 plugin, without method endEvent!"),
                    EMMHandler.EMMErrorCallback);

        }
    }

    public void valitionJwtToken(String[] params) {
        LogUtils.logDebug("valitionJwtToken");
        // Reads the first argument as a ValitionJwtTokenVO; an empty array or bad JSON throws out
        // of this method.
        ValitionJwtTokenVO tokenVO = DataHelper.gson.fromJson(params[0], ValitionJwtTokenVO.class);
        mEMMAgent.valitionJwtToken(mContext, mCurWData, cbHandler, tokenVO);
    }

    /**
     * Entry point through which results reach script; before initEMM has run each result is
     * wrapped in a CbHandlerInfo and queued instead of delivered.
     */
    public void onJsCallback(int what, String result) {
        LogUtils.logDebug("onJsCallback data:" + result + " what:" + what + " isEMMInit:" + isEMMInit);
        // Uses the handler of the instance registered with the agent, which after the constructor
        // is the most recently created EUExEMM, not necessarily this one.
        EMMHandler handler = EMMAgent.getInstance().getEUExEMMInstance().cbHandler;
        if(!isEMMInit) { // 解决js代码中init和emm插件写的代码顺序无法保证 的问题
            initCbList.add(handler.new CbHandlerInfo(result, what, handler));
            return;
        }

        handler.send2Callback(result, what);
    }

    /**
     * Routes results to script: send2Callback is called directly and delivers on the calling
     * thread, while handleMessage only serves the two error ids posted as Messages.
     */
    public class EMMHandler extends Handler {

        /**
         * 开始上报后的回调
         */
        private static final int CB_WIDGET_START_REPORT = 0;

        /**
         * 注册 上报
         */
        private static final int CB_REGIST = 2;

        /**
         * 登录 上报
         */
        private static final int CB_LOGIN = 3;

        /**
         * 单点登录
         */
        private static final int CB_SSO_LOGIN = 4;

        /**
         * 绑定用户
         */
        private static final int CB_BIND_USER = 5;

        /**
         * 用户验证
         */
        private static final int CB_USER_VALIDATE = 6;
        /**
         * 绑定其他信息
         */
        private static final int CB_BIND_INFO = 7;
        /**
         * 验证绑定码
         */
        private static final int CB_VALIDATE_BIND_CODE = 8;

        /**
         * 获取在线参数回调
         */
        private static final int CB_GET_ONLINE_PAR = 10;
        /**
         * 退出
         */
        private static final int CB_LOGOUT = 9;

        /**
         * 获取AccessToken回调
         */
        private static final int CB_GET_ACCESSTOKEN = 11;
        /**
         * 获取禁用插件列表回调
         */
        private static final int CB_GET_DIS_PLU = 12;
        /**
         * 获取禁用窗口列表回调
         */
        private static final int CB_GET_DIS_WIN = 13;

        /**
         * 请求验证码回调
         */
        private static final int CB_GET_VERIFICATION_IMAGE = 14;
        /**
         * 文件加密
         */
        private static final int CB_ENCRYPTFILE = 15;

        /**
         * 文件解密
         */
        private static final int CB_DECRYPTFILE = 16;

        /**
         * 获取子应用Info
         */
        private static final int CB_GET_WIDGET_INFO = 17;

        /**
         * 获取协同Token
         */
        private static final int CB_GET_SOFT_TOKEN = 18;

        private static final int CB_WIDGET_CHANGEPSW = 19;

        /**
         * 补丁更新推送接口
         */
        private static final int ON_WIDGET_PATCH_UPDATE = 20;

        /**
         * 获取证书信息
         */
        private static final int ON_UPDATE_CERT_INFO = 21;

        /**
         * 上报完成 不包含补丁上报
         */
        private static final int ON_START_REPORT_COMPLETE = 22;

        /**
         * 上报完成 包含补丁上报
         */
        private static final int ON_START_REPORT_AND_UPDATE_COMPLETE = 23;

        private static final int CB_APP_FIRST_START = 24;

        /**
         * 解除用户绑定
         */
        private static final int CB_RELEASE_USER_RELATION = 25;


        /**
         * 初始化EMMAgent回调
         */
        private static final int CB_INIT_EMM = 26;

        /**
         * 获取EMM3.0账号(UniqueId)
         */
        private static final int CB_GET_TENANT_ACCOUNT = 27;

        /**
         * EMM3.0 jwtToken校验回调
         */
        private static final int CB_VALITION_JWT_TOKEN = 32;

        /**
         * 关闭擦除数据对话框并结束当前widget
         */
        private static final int ON_VALIDATE_DEVICE_ERROR = 29;

        /**
         * 关闭擦除数据对话框并结束进程
         */
        private static final int ON_EMM3_UPDATE_CERT_INFO_ERROR = 28;

        /**
         * Carries error messages built by EMMUtils.getErrorCallbakMsg, such as the version check
         * failures of the event methods.
         */
        private static final int EMMErrorCallback = 30;

        /**
         * getLogin
         */
        private static final int CB_GET_LOGIN_PROPERTY = 1;

        /**
         * get gridlist
         */
        private static final int CB_GET_GRID_LIST = 31;


        /**
         * Only the two device error ids do anything here; any other Message is ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // Closes the erase-data dialog and finishes the current widget, passing the
                    // message's string object to finishWidget.
                    case ON_VALIDATE_DEVICE_ERROR:
                        EmmDialog.dismissEraseDataDialog();
                        finishWidget(null, (String) msg.obj, false);
                        break;
                    // Closes the erase-data dialog and kills the whole process.
                    case ON_EMM3_UPDATE_CERT_INFO_ERROR:
                        EmmDialog.dismissEraseDataDialog();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.oe("EMMHandleMessageCallback", e);
            }

        }

        /**
         * Returns false for the twelve ids listed below, which are answered from local data, and
         * true for every other id; for example CB_LOGIN (3) is not in the list, so it counts as a
         * network call.
         */
        private boolean isNeedNetwork(final int what) {
            final int[] offlineCallIds = {
                CB_GET_ONLINE_PAR,
                CB_GET_ACCESSTOKEN,
                CB_GET_DIS_PLU,
                CB_GET_DIS_WIN,
                CB_WIDGET_START_REPORT,
                CB_DECRYPTFILE,
                CB_ENCRYPTFILE,
                CB_GET_WIDGET_INFO,
                CB_GET_SOFT_TOKEN,
                CB_APP_FIRST_START,
                CB_INIT_EMM,
                CB_GET_TENANT_ACCOUNT
            };
            boolean need = true;
            // Linear scan that stops at the first match; the empty if branch means a non-match
            // just continues.
            for (int i = 0, len = offlineCallIds.length; i < len; i++) {
                if (what != offlineCallIds[i]) {
                } else {
                    need = false;
                    break;
                }
            }
            return need;
        }

        /**
         * Replaces the empty result of a network call: CB_GET_LOGIN_PROPERTY gets an empty string,
         * every other id gets {"status":"fail","info":...} with the text from the
         * plugin_uexemm_msg_network_error resource.
         */
        private String handleNetError(String result, int what) {
            try {
                if (CB_GET_LOGIN_PROPERTY == what) {
                    result = "";
                } else {
                    JSONStringer jsonStringer = new JSONStringer();
                    jsonStringer = jsonStringer.object();
                    jsonStringer = jsonStringer.key("status").value("fail");
                    jsonStringer = jsonStringer.key("info").value(EUExUtil.getString("plugin_uexemm_msg_network_error"));
                    jsonStringer = jsonStringer.endObject();
                    result = jsonStringer.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Wraps a string and id into a pooled Message so handleMessage can read it back from obj
         * and what after the delay.
         */
        public void sendMessageDelayed(String msgBody, int what, int delayMillis) {
            Message message = Message.obtain();
            message.what = what;
            message.obj = msgBody;
            sendMessageDelayed(message, delayMillis);
        }


        /**
         * Network ids with a null or empty result are first replaced via handleNetError; offline
         * ids pass through untouched, so a null token stays null.
         */
        public void send2Callback(String result, int what) {
            if (isNeedNetwork(what)) {
                if (TextUtils.isEmpty(result)) {
                    result = handleNetError(result, what);
                }
            }

            // The regex matches the four-character text backslash-r-backslash-n, not real line
            // breaks, so an escaped "a\r\nb" in the result becomes "a<br>b".
            result = result == null ? null : result.replaceAll("\\\\r\\\\n", "<br>");
            // Token类结果不输出到日志
            boolean isToken = what == CB_GET_ACCESSTOKEN || what == CB_GET_SOFT_TOKEN;
            LogUtils.logDebug("EMM callBack callBackId:" + what + " result:" + (isToken ? "***" : result));

            // Each case calls jsCallback with its own name; an exception from one callback is
            // logged and never reaches the caller.
            switch (what) {
                case CB_INIT_EMM:
                    try {
                        jsCallback(CB_initEMM, 0, 0, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_REGIST:
                    try {
                        jsCallback(CB_regist, 0, 1, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_LOGIN:

                    try {
                        jsCallback(CB_login, 0, 0, result);
                        // After delivering, a successful login is stored together with the shared
                        // loginInfoStr when the app status allows offline login.
                        if ("ok".equals(StringUtils.getString(result, "status"))) {
                            if (EMMAgent.getAppStatus().isOfflineLogin) {
                                EMMUtils.saveLoginResult(mContext, loginInfoStr, result);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_SSO_LOGIN:
                    try {
                        jsCallback(CB_ssoLogin, 0, 1, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_BIND_USER:
                    try {
                        jsCallback(CB_bindUserRelation, 0, 1, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_USER_VALIDATE:
                    try {
                        jsCallback(CB_validateCode, 0, 1, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_BIND_INFO:
                    try {
                        jsCallback(CB_boundOtherInfo, 0, 1, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_VALIDATE_BIND_CODE:
                    try {
                        jsCallback(CB_validateBindCode, 0, 1, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_LOGOUT:
                    try {
                        jsCallback(CB_logout, 0, 1, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_GET_ONLINE_PAR:
                    try {
                        jsCallback(CB_getAppParams, 0, 1, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_GET_ACCESSTOKEN:
                    try {
                        jsCallback(CB_getAccessToken, 0, 0, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_GET_DIS_PLU:
                    try {
                        jsCallback(CB_getDisablePlugins, 0, 1, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_GET_DIS_WIN:
                    try {
                        jsCallback(CB_getDisableWindows, 0, 1, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_GET_VERIFICATION_IMAGE:
                    try {
                        jsCallback(CB_getVerificationImage, 0, 1, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_ENCRYPTFILE:

                    try {
                        jsCallback(CB_fileEncrypt, 0, 0, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_DECRYPTFILE:

                    try {
                        jsCallback(CB_fileDecrypt, 0, 0, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_GET_WIDGET_INFO:
                    try {
                        jsCallback(CB_getWidgetInfo, 0, 1, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_GET_SOFT_TOKEN:
                    try {
                        jsCallback(CB_getSoftToken, 0, 0, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_WIDGET_CHANGEPSW:
                    try {
                        jsCallback(CB_changePassword, 0, 1, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case ON_WIDGET_PATCH_UPDATE:
                    try {
                        jsCallback(ON_widgetPatchUpdate, 0, 1, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case ON_UPDATE_CERT_INFO:
                    try {
                        // A non-JSON result throws and is only logged, so script gets nothing; an
                        // empty result was already turned into a fail JSON above, leading to the
                        // failure branch.
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.optString("status", "fail");
                        // Continues the login with the certificate path from info only while the
                        // agent is still logging in; otherwise script receives the
                        // plugin_uexemm_get_cert_file resource text as the login result.
                        if ("ok".equals(status) && mEMMAgent.isLogining()) {
                            mEMMAgent.loginAfterLoadCert(mContext, mCurWData, cbHandler,
                                jsonObject.optJSONObject("info").optString("certPath"));
                        } else {
                            //回调js，登录失败
                            jsCallback(CB_login, 0, 0, EUExUtil.getString("plugin_uexemm_get_cert_file"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case ON_START_REPORT_COMPLETE:
                case ON_START_REPORT_AND_UPDATE_COMPLETE:
                    try {
                        // what - 22 gives 0 for ON_START_REPORT_COMPLETE (22) and 1 for
                        // ON_START_REPORT_AND_UPDATE_COMPLETE (23), telling script whether patch
                        // reporting was included.
                        jsCallback(ON_StartReportComplete, what - 22, 1, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_GET_LOGIN_PROPERTY:
                    try {
                        // Delivers first and then saves the result; an empty result here was set
                        // to "" by handleNetError, and that is what gets saved.
                        jsCallback(CB_getLoginProperty, 0, 1, result);
                        mEMMAgent.saveLoginProperty(mContext, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_GET_GRID_LIST:
                    try {
                        // The grid list is passed to script and then stored through the agent.
                        jsCallback(CB_getGridList, 0, 1, result);
                        mEMMAgent.saveGridListInfo(mContext, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case EMMErrorCallback:
                    try {
                        jsCallback(EMM_errorCallback, 0, 1, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_APP_FIRST_START:
                    try {
                        // The result is ignored; script is only notified that the app started for
                        // the first time.
                        jsCallback(ON_appFirstStart, 0, 0, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_RELEASE_USER_RELATION:
                    try {
                        jsCallback(CB_releaseUserRelation, 0, 0, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_WIDGET_START_REPORT:
                    try {
                        LogUtils.logDebug("start report success!");
                        jsCallback(CB_reportResult, 0, 1, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_GET_TENANT_ACCOUNT:
                    try {
                        jsCallback(CB_getTenantAccount, 0, 0, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                case CB_VALITION_JWT_TOKEN:
                    try {
                        jsCallback(CB_valitionJwtToken, 0, 1, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.oe("EMMHandleMessageCallback", e);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * A deferred callback queued by onJsCallback before init: the result string, its id and
         * the handler initEMM later calls send2Callback on.
         */
        public class CbHandlerInfo {
            public int what;
            public String result;
            public EMMHandler mEMMHandler;

            public CbHandlerInfo(String result, int what, EMMHandler mEMMHandler) {
                this.what = what;
                this.result = result;
                this.mEMMHandler = mEMMHandler;
            }
        }
    }
}
