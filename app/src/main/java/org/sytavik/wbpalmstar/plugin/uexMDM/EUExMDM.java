/*
 * Exposes MDM operations to JavaScript running in the browser view. Most public methods pack their
 * arguments into an Intent and start MDMService, MDMLocationService or MDMServiceActivity, so the
 * work happens outside this object; getDeviceIdentifier is the exception and answers the page
 * directly. Replies come back asynchronously: the methods that expect one first call
 * initCallbackBroadCast. That method creates the Handler once and ties it to a CallbackHandler
 * built from the context. The Handler maps each message code either to a JavaScript callback or to
 * opening MDMServiceActivity for the verify-code and exit flows. destroy cleans the
 * CallbackHandler, and a later call that needs replies builds a new one around the same Handler.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Locale;

import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

public class EUExMDM extends EUExBase {

    public static final String MDM_VERSION = "3.0.34";

    public static final String MDM_BUILD_VERSION = "20161213";

    public static final String TAG = "uexMDM";

    /**
     * Created lazily by initCallbackBroadCast and never replaced afterwards, so every
     * CallbackHandler made later delivers to this same Handler.
     */
    private Handler mHandler;

    /**
     * Rebuilt by initCallbackBroadCast when it is null or when isClean reports true, for example
     * after destroy has cleaned it.
     */
    private CallbackHandler callback;

    /**
     * Callback names that the Handler below invokes on the page; each one pairs with a
     * CallbackHandler message code.
     */
    public static final String function_cbOnCrossChanged = "uexMDM.cbOnCrossChanged";

    public static final String function_cbLogin = "uexMDM.cbLogin";

    public static final String function_cbBackupContacts = "uexMDM.cbBackupContacts";

    public static final String function_cbRestoreContacts = "uexMDM.cbRestoreContacts";

    public static final String function_cbCheckIsNeedVerifyCode = "uexMDM.cbCheckIsNeedVerifyCode";

    public static final String function_cbRestrictMEM = "uexMDM.cbRestrictMEM";

    public static final String function_cbGetDeviceIdentifier = "uexMDM.cbGetDeviceIdentifier";

    public static final String function_cbEventFence = "uexMDM.cbEventFence";

    public static final String function_cbSetHost = "uexMDM.cbSetHost";

    public static final String function_cbGetHost = "uexMDM.cbGetHost";

    public EUExMDM(Context context, EBrowserView view) {
        super(context, view);
    }

    /**
     * 登录，启动MDM服务
     *
     * @param params
     */
    public void login(String[] params) {
        LogUtils.o("login");
        // Must run before startService so that a Handler exists when the WHAT_CBLOGIN reply
        // arrives and is turned into cbLogin.
        initCallbackBroadCast();
        Intent mIntent = new Intent();
        mIntent.putExtra("appKey", mBrwView.getCurrentWidget().m_appkey);
        mIntent.putExtra("appId", mBrwView.getCurrentWidget().m_appId);
        // Sends this process's pid and the current locale along with the widget's app key and app
        // id.
        mIntent.putExtra("applicationPid", android.os.Process.myPid());
        Locale locale = mContext.getResources().getConfiguration().locale;
        mIntent.putExtra("AppLocale", locale);
        mIntent.setClass(mContext.getApplicationContext(), MDMService.class);
        mIntent.setAction("mdmLogin");
        mContext.startService(mIntent);
    }

    /**
     * 初始化接收服务消息并回调js的Handler
     */
    @SuppressLint("HandlerLeak")
    private void initCallbackBroadCast() {
        // On the first call this builds the Handler, which binds to the looper of the calling
        // thread, and replaces any older CallbackHandler. On later calls it only rebuilds the
        // CallbackHandler if that one is missing or cleaned.
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == CallbackHandler.WHAT_CBONCROSSCHANGED) {
                        // Cross-change and event-fence replies forward arg1 together with the
                        // string payload; the other replies pass 0 there.
                        jsCallback(function_cbOnCrossChanged, msg.arg1, 0, (String) msg.obj);
                    } else if (msg.what == CallbackHandler.WHAT_CBLOGIN) {
                        LogUtils.i("MDM", "login");
                        jsCallback(function_cbLogin, 0, 0, "");
                    } else if (msg.what == CallbackHandler.WHAT_APPEXIST) {
                        // An app-exit message reuses the same exit flow as the JavaScript exitApp
                        // call, with the payload as its message.
                        exitApp((String) msg.obj);
                    } else if (msg.what == CallbackHandler.WHAT_CBBACKUPCONTACTS) {
                        jsCallback(function_cbBackupContacts, 0, 2, (String) msg.obj);
                    } else if (msg.what == CallbackHandler.WHAT_CBRESTORECONTACTS) {
                        jsCallback(function_cbRestoreContacts, 0, 2, (String) msg.obj);
                    } else if (msg.what == CallbackHandler.WHAT_CBISRESTRICTMEM) {
                        jsCallback(function_cbRestrictMEM, 0, 2, (String) msg.obj);
                    } else if (msg.what == CallbackHandler.WHAT_CBCHECKISNEEDVERIFYCODE) {// 是否需要显示验证码
                        // The service answers "1", "0" or "2". "1" opens the verification screen
                        // instead of calling the page, while "0" and "2" are passed to the page
                        // unchanged. Any other value, including null, is dropped.
                        String res = (String) msg.obj;
                        if ("1".equals(res)) {
                            showInputCheckCode();
                        } else if ("0".equals(res)) {
                            jsCallback(function_cbCheckIsNeedVerifyCode, 0, 2, res);
                        } else if ("2".equals(res)) {
                            jsCallback(function_cbCheckIsNeedVerifyCode, 0, 2, res);
                        }
                    } else if (msg.what == CallbackHandler.WHAT_CBCHECKVERIFYCODE) {// 后台验证验证码是否正确
                        String result = (String) msg.obj;
                        // Only "1" is reported to the page. Any other result, including null,
                        // reopens MDMServiceActivity with action 6.
                        if ("1".equals(result)) {
                            jsCallback(function_cbCheckIsNeedVerifyCode, 0, 2, "1");
                        } else {
                            Intent intent = new Intent(mContext, MDMServiceActivity.class);
                            intent.putExtra("action", 6);
                            // SINGLE_TOP reuses the activity when it is already on top instead of
                            // stacking another copy. NEW_TASK lets the start work from a
                            // non-Activity context.
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            mContext.startActivity(intent);
                        }
                    } else if (msg.what == CallbackHandler.WHAT_EVENTTIRGGER) {
                        jsCallback(function_cbEventFence, msg.arg1, 0, (String) msg.obj);
                    } else if (msg.what == CallbackHandler.WHAT_INIT) {
                        // Host replies are passed as a JSON object literal through
                        // jsCallbackJsonObject rather than through jsCallback.
                        jsCallbackJsonObject(function_cbSetHost, (String) msg.obj);
                    } else if (msg.what == CallbackHandler.WHAT_GET_HOST) {
                        jsCallbackJsonObject(function_cbGetHost, (String) msg.obj);
                    }
                }
            };
            // A leftover CallbackHandler is cleaned before a new one is bound to the fresh
            // Handler.
            if (callback != null) {
                callback.clean();
            }
            callback = new CallbackHandler(mContext, mHandler);
        } else {
            if (callback == null || callback.isClean()) {
                callback = new CallbackHandler(mContext, mHandler);
            }
        }
    }

    /**
     * Builds a javascript: URL that calls the function only if it is defined. For example, the
     * name uexMDM.cbGetHost with the payload {"a":1} gives
     * javascript:if(uexMDM.cbGetHost){uexMDM.cbGetHost({"a":1});}. The payload is inserted as is,
     * so it must already be a valid JavaScript expression such as a JSON object.
     */
    private void jsCallbackJsonObject(String functionName, String jsonObject) {
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:").append("if(").append(functionName).append("){").append(functionName).append("(")
                .append(jsonObject).append(");}");
        onCallback(sb.toString());
    }

    public void reportNetworkTraffic(String[] parm) {
        LogUtils.o("reportNetworkTraffic");
        // No callback handler is set up here, so no result reaches the page.
        Intent it = new Intent("mdmReportNetworkTraffic");
        it.setClass(mContext, MDMService.class);
        mContext.startService(it);
    }

    /***
     * js识别设备唯一号
     *
     * @param params
     */
    public void getDeviceIdentifier(String[] params) {
        MDMDeviceManager deviceManager = MDMDeviceManager.getInstance(mContext);
        // Answers synchronously with the IMEI from the device-manager singleton, without any
        // service round trip.
        jsCallback(function_cbGetDeviceIdentifier, 0, 0, deviceManager.getIMEI());
    }

    @Override
    protected boolean clean() {
        // Only logs the version and build constants; the CallbackHandler is cleaned in destroy,
        // not here.
        Log.i(TAG, "clean version : " + MDM_VERSION + " build : " + MDM_BUILD_VERSION);
        return true;
    }

    /**
     * 推出应用
     *
     * @param params
     */
    public void exitApp(String[] params) {
        LogUtils.o("exitApp");
        String message = null;
        // An empty array leaves the message null, and extra elements are ignored.
        if (params.length > 0) {
            message = params[0];
        }

        exitApp(message);
    }

    /**
     * 推出应用
     *
     * @param message
     */
    private void exitApp(String message) {
        // Shared by the JavaScript call and the app-exit message: action 4 and the optional
        // message go to MDMServiceActivity.
        Intent intent = new Intent(mContext, MDMServiceActivity.class);
        intent.putExtra("message", message);
        intent.putExtra("action", 4);
        // CLEAR_TASK combined with NEW_TASK clears the target task before the activity starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }

    @Override
    public void destroy() {
        Log.i(TAG, "destroy");
        // mHandler is kept, so the next initCallbackBroadCast rebuilds only the CallbackHandler,
        // and only if isClean reports true.
        if (callback != null) {
            callback.clean();
        }
        super.destroy();
    }

    /**
     * 备份联系人
     *
     * @param params
     */
    public void backupContacts(String[] params) {
        LogUtils.o("backupContacts");
        // The reply arrives as WHAT_CBBACKUPCONTACTS and is forwarded to cbBackupContacts.
        initCallbackBroadCast();
        Intent mIntent = new Intent();
        mIntent.setClass(mContext.getApplicationContext(), MDMService.class);
        mIntent.setAction("mdmBackupContacts");
        mContext.startService(mIntent);
    }

    /**
     * 恢复联系人
     *
     * @param params
     */
    public void restoreContacts(String[] params) {
        LogUtils.o("restoreContacts");
        // The reply arrives as WHAT_CBRESTORECONTACTS and is forwarded to cbRestoreContacts.
        initCallbackBroadCast();
        Intent mIntent = new Intent();
        mIntent.setClass(mContext.getApplicationContext(), MDMService.class);
        mIntent.setAction("mdmRestoreContacts");
        mContext.startService(mIntent);
    }

    /**
     * 性能
     *
     * @param params
     */
    public void restrictMEM(String[] params) {
        LogUtils.o("restrictMEM");
        // The reply arrives as WHAT_CBISRESTRICTMEM and goes to cbRestrictMEM. The current
        // widget's appId is sent with the request.
        initCallbackBroadCast();
        Intent intent = new Intent("mdmIsRestrictMEM");
        intent.setClass(mContext, MDMService.class);
        intent.putExtra("appId", mBrwView.getCurrentWidget().m_appId);
        mContext.startService(intent);
    }


    /**
     * 地理围栏
     *
     * @param params
     */
    public void eventFence(String[] params) {
        LogUtils.o("eventFence");
        // Expects the opId, the event name and the type, in that order. With a null array or fewer
        // than three elements, the call returns silently without setting up callbacks.
        if (params == null || params.length < 3) {
            return;
        }
        initCallbackBroadCast();
        Intent intent = new Intent("mdmEventTirgger");
        intent.setClass(mContext, MDMService.class);
        intent.putExtra("opId", params[0]);
        intent.putExtra("eventName", params[1]);
        intent.putExtra("type", params[2]);
        mContext.startService(intent);
    }

    /**
     * 设置host
     */
    public void setHost(String[] params) {
        LogUtils.o("setHost");
        initCallbackBroadCast();
        Intent mIntent = new Intent();
        // The whole argument array is forwarded unchanged as the params extra, and the WHAT_INIT
        // reply goes to cbSetHost as a JSON object.
        mIntent.putExtra("params", params);
        mIntent.putExtra("applicationPid", android.os.Process.myPid());
        mIntent.setClass(mContext.getApplicationContext(), MDMService.class);
        mIntent.setAction("mdmInit");
        mContext.startService(mIntent);
    }

    /**
     * 获取host
     */
    public void getHost(String[] parm) {
        LogUtils.o("getHost");
        // The WHAT_GET_HOST reply goes to cbGetHost as a JSON object.
        initCallbackBroadCast();
        Intent mIntent = new Intent();
        mIntent.setClass(mContext.getApplicationContext(), MDMService.class);
        mIntent.setAction("mdmGetHost");
        mContext.startService(mIntent);
    }

    /**
     * 跳转安全受控界面，用于展示验证码
     */
    private void showInputCheckCode() {
        LogUtils.o("showInputCheckCode");
        // Reached when the service answers "1" to the verify-code check; action 5 and the appId
        // are passed to MDMServiceActivity.
        Intent intent = new Intent(mContext, MDMServiceActivity.class);
        intent.putExtra("action", 5);
        intent.putExtra("appId", mBrwView.getCurrentWidget().m_appId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mContext.startActivity(intent);
    }

    /**
     * 判断是否需要验证码
     *
     * @param params
     */
    public void checkIsNeedVerifyCode(String[] params) {
        LogUtils.o("checkIsNeedVerifyCode");
        // The reply arrives as WHAT_CBCHECKISNEEDVERIFYCODE and is handled by the Handler's branch
        // on "0", "1" and "2".
        initCallbackBroadCast();
        Intent intent = new Intent("mdmCheckIsNeedVerifyCode");
        intent.setClass(mContext, MDMService.class);
        intent.putExtra("appId", mBrwView.getCurrentWidget().m_appId);
        mContext.startService(intent);
    }

    /**
     * 上报位置信息
     *
     * @param params
     */
    public void reportLocation(String[] params) {
        LogUtils.o("reportLocation");
        Intent intent = new Intent("mdmGetLocation");
        // Targets MDMLocationService rather than MDMService, with location type 1. No handler is
        // set up, so nothing is called back to the page.
        intent.putExtra("mdmLocationType", 1);
        intent.setClass(mContext, MDMLocationService.class);
        mContext.startService(intent);
    }

}
