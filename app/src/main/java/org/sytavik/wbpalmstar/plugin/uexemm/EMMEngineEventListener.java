/*
 * Turns engine lifecycle events into analytics view tracking and drives EMM startup reporting when
 * a widget starts. onWidgetStart must run before any other callback, because it creates
 * analyticsAgent, which the other callbacks use without a null check. For widget type 0 it loads
 * app status, may set a client certificate, registers a listener that writes disabled plugins and
 * windows back into the engine data, and sends the startup report. For type 1 it reports only when
 * the widget has an appkey. Window and popup callbacks pair setEndView for views leaving with
 * setStartView for views appearing. The push and device-bind methods do nothing.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.EngineEventListener;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.StartReportResultListener;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.AppEncryption;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SafetyVerify;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMConfigVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EMMEngineEventListener implements EngineEventListener {


    /**
     * Taken from the singleton in the constructor. analyticsAgent, by contrast, stays null until
     * the first onWidgetStart.
     */
    private EMMAgent emmAgent = null;
    private AnalyticsAgent analyticsAgent = null;

    /**
     * Holds the context from the first onWidgetStart; later starts do not replace it. Used for the
     * background and active notifications.
     */
    private Context mContext;

    public EMMEngineEventListener() {
        super();
        LogUtils.logDebug("EMMEngineEventListener Be Created!!");
        emmAgent = EMMAgent.getInstance();
    }


    @Override
    public void onAppPause(String curWindowName, String nextWindowName, String[] popupNames) {
        LogUtils.logDebug("EMMEngineEventListener onAppPause");
        // Flag 2 is passed to setEndView only here, on pause. Popups end with 0.
        analyticsAgent.setEndView(curWindowName, 2);
        for (String winName : popupNames) {
            analyticsAgent.setEndView(winName, 0);
        }
        analyticsAgent.setAppBecomeBackground(mContext);
    }

    @Override
    public void onAppResume(String preWindowName, String curWindowName, String[] popupNames) {
        LogUtils.logDebug("EMMEngineEventListener onAppResume");
        analyticsAgent.setStartView(preWindowName, curWindowName, 0, 0);
        for (String winName : popupNames) {
            // The last argument of setStartView is 1 for every popup and 0 for every top-level
            // window in this class.
            analyticsAgent.setStartView(curWindowName, winName, 0, 1);
        }
        analyticsAgent.setAppBecomeActive(mContext);
    }

    @Override
    public void onAppStart(String windowName) {

        LogUtils.logDebug("EMMEngineEventListener onAppStart");
        // Keeps only the part after the last slash, e.g. "root/index.html" becomes "index.html". A
        // name whose only slash is at index 0 stays unchanged, because pos must be above 0.
        int pos = windowName.lastIndexOf('/');
        if (pos > 0) {
            windowName = windowName.substring(pos + 1);
        }
        // Start window.
        analyticsAgent.setStartView(null, windowName, 0, 0);
        analyticsAgent.initAppOnlineTime();
    }

    @Override
    public void onAppStop() {
        LogUtils.logDebug("EMMEngineEventListener onAppStop");
        analyticsAgent.setAppBecomeBackground(mContext);
        // Clears both agents after the background notification, so the notification still reaches
        // a live analytics agent.
        emmAgent.clear();
        analyticsAgent.clear();
    }

    @Override
    public void onOther(int type, Object data) {
        LogUtils.logDebug("EMMEngineEventListener onOther");
    }

    @Override
    public void onPopupClose(String windowName) {
        LogUtils.logDebug("EMMEngineEventListener onPopupClose");
        analyticsAgent.setEndView(windowName, 0);
    }

    @Override
    public void onPopupOpen(String windowName, String popupName) {
        LogUtils.logDebug("EMMEngineEventListener onPopupOpen");
        analyticsAgent.setStartView(windowName, popupName, 0, 1);
    }

    @Override
    public void onWidgetStart(final int widgetType, final WWidgetData wgtData, Context wContext) {
        LogUtils.logDebug("EMMEngineEventListener onWidgetStart");
        emmAgent.initEMM(wContext);
        final EMMConfigVO emmConfigVO = EMMAgent.getEMMConfig();

        if (this.mContext == null) {
            this.mContext = wContext;
        }

        if (analyticsAgent == null) {
            analyticsAgent = AnalyticsAgent.getInstance(wContext);
        }
        // The plugin copy is what gets reported. The listener below writes into the original
        // wgtData instead, so the engine itself sees the disabled plugins and windows.
        final EMMWWidgetData wgtdata = EngineWDataManager.wWidgetData2Plugin(wgtData);

        switch (widgetType) {
            case 0:
                // The main widget's appkey is decoded from the "appkey" string resource and
                // replaces the value copied from wgtData.
                wgtdata.m_appkey = AppEncryption.decodeStr(EUExUtil.getString("appkey"));
                emmAgent.setAppStatus(EMMDataMgr.getAppStatus(wContext, wgtdata.m_appId));
                // A client certificate is set only when auto reporting is on and the stored app
                // status marks the app as certificated. The certificate path depends on
                // isPatchUpdate.
                if (emmConfigVO.isAutoStartReport && EMMAgent.getAppStatus().isCertificate) {
                    boolean isPatchUpdate = EMMAgent.getAppStatus().isPatchUpdate;
                    emmAgent.setClientCertVO(SafetyVerify.getCertificatepath(wContext, isPatchUpdate),
                            EUExUtil.getCertificatePsw(wContext, wgtdata.m_appId));
                }
                emmAgent.initApp(wContext, wgtdata, new StartReportResultListener() {
                    @Override
                    public void disablePlugins(Context context, int code, String data, String appId) {
                        ParserStartReportRes.saveDisablePlugins(context, wgtData, code, data, appId);
                    }

                    @Override
                    public void disableWindows(Context context, int code, String data, String appId) {
                        ParserStartReportRes.saveDisableWindows(context, wgtData, code, data, appId);
                    }

                });
                // initApp has already run at this point. Only the startup report is skipped when
                // AutoStartReport is false.
                if (emmConfigVO.isAutoStartReport) {
                    emmAgent.widgetStartup(wContext, wgtdata, emmAgent.getEUExEMMInstance().cbHandler, true, null);
                } else {
                    LogUtils.logError("config.xml set widget AutoStartReport for false!");
                }
                break;
            case 1:
                // Checks the sub-widget's own appkey, which wWidgetData2Plugin copies unchanged.
                // Unlike case 0, no appkey is decoded and false is passed to widgetStartup.
                if (!TextUtils.isEmpty(wgtData.m_appkey)) {
                    emmAgent.widgetStartup(wContext, wgtdata, emmAgent.getEUExEMMInstance().cbHandler, false, null);
                } else {
                    LogUtils.logDebug("subWidget appkey is null.");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onWindowBack(String popedWindowName, String curWindowName, String[] poppedWidgetOneArray, String[] curPopupNames) {
        LogUtils.logDebug("EMMEngineEventListener onWindowBack");
        // Back and forward end the leaving window with 1 and start the new one with 1, 0. Close,
        // below, ends the closed window with 0.
        analyticsAgent.setEndView(popedWindowName, 1);
        analyticsAgent.setStartView(popedWindowName, curWindowName, 1, 0);
        for (String winName : poppedWidgetOneArray) {
            analyticsAgent.setEndView(winName, 0);
        }
        for (String winName : curPopupNames) {
            analyticsAgent.setStartView(curWindowName, winName, 1, 1);
        }
    }

    @Override
    public void onWindowClose(String closedWindowName, String curWindowName, String[] closedPopupNames, String[] curPopupNames) {
        LogUtils.logDebug("EMMEngineEventListener onWindowClose");
        analyticsAgent.setEndView(closedWindowName, 0);
        analyticsAgent.setStartView(closedWindowName, curWindowName, 1, 0);
        for (String winName : closedPopupNames) {
            analyticsAgent.setEndView(winName, 0);
        }
        for (String winName : curPopupNames) {
            analyticsAgent.setStartView(curWindowName, winName, 1, 1);
        }
    }

    @Override
    public void onWindowForward(String preWindowName, String curWindowName, String[] prePopupNames, String[] curPopupNames) {
        LogUtils.logDebug("EMMEngineEventListener onWindowForward");
        analyticsAgent.setEndView(preWindowName, 1);
        analyticsAgent.setStartView(preWindowName, curWindowName, 1, 0);
        for (String winName : prePopupNames) {
            analyticsAgent.setEndView(winName, 0);
        }
        for (String winName : curPopupNames) {
            analyticsAgent.setStartView(curWindowName, winName, 1, 1);
        }
    }

    @Override
    public void onWindowOpen(String preWindowName, String newWindowName, String[] prePopupNames) {
        LogUtils.logDebug("EMMEngineEventListener onWindowOpen");
        // The new window is started before the previous one is ended, the reverse of the order in
        // onWindowForward.
        analyticsAgent.setStartView(preWindowName, newWindowName, 0, 0);
        analyticsAgent.setEndView(preWindowName, 1);
        for (String winName : prePopupNames) {
            analyticsAgent.setEndView(winName, 0);
        }
    }

    @Override
    public void deviceBind(String subWgtPath, String userId, final Context mContext) {
    }

    public void deviceBind(String subWgtPath, String userId, final Context mContext, EBrowserView browserView) {
    }

    @Override
    public void deviceUnBind(Context mContext) {
    }

    public void deviceUnBind(Context mContext, EBrowserView browserView) {
    }

    @Override
    public void getPushInfo(Context context, String subWgtPath, String userId) {
    }

    @Override
    public void setPushState(Context context, int status) {
    }

    @Override
    public void setPushInfo(Context context, List list) {
    }

    @Override
    public void delPushInfo(Context context, List list) {
    }
}
