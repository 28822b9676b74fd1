/*
 * Keeps process-wide on/off switches for app-store features in static fields. Every caller reads
 * and writes the same values without holding an instance. Each flag gets its default when the
 * class loads and keeps it until its setter runs. setCheckService is the only setter that does
 * more than assign: it also forwards its value to Http.setCheckTrustCert, keeping the HTTP layer
 * in step with this class.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.Http;

public class AppStatusVO {
    /**
     * startReport, widgetStatus, appUpdate, widgetParam, widgetPush, widgetAnalytics and
     * isForceConnected default to true. All the other flags default to false.
     */
    private static boolean startReport = true;
    private static boolean widgetStatus = true;
    private static boolean appUpdate = true;//是否开启检测更新功能
    private static boolean widgetParam = true;//获取参数
    private static boolean widgetPush = true;//消息推送
    private static boolean widgetAnalytics = true;//数据统计
    /**
     * Written only through setAuthMam in this class.
     */
    private static boolean isAuthMam = false;//判断是否属于认证模式，默认不是
    private static boolean checkRoot = false;//检测是否root
    private static boolean isCertificate = false;//是否启动单向证书
    private static boolean isIncreUpdate = false;//是否增量更新
    private static boolean mdmStatus = false;//判断是否开启移动统一管理
    private static boolean mcmStatus = false;
    private static boolean isForceConnected = true;//是否开启强联网
    private static boolean isCheckAppSign = false;//检测包名
    private static boolean isCheckService = false;//开启/鉴权
    private static boolean isOfflineLogin = false;
    private static boolean saveDataToBox = false;

    public static boolean getAppUpdate() {
        return appUpdate;
    }
    
    public static boolean getCheckRoot(){
    	return checkRoot;
    }

    public static boolean getMcmStatus() {
        return mcmStatus;
    }

    public static boolean getMdmStatus() {
        return mdmStatus;
    }

    public static boolean getStartReport() {
        return startReport;
    }
    
    public static boolean getWidgetAnalytics() {
        return widgetAnalytics;
    }
    
    public static boolean getWidgetParam() {
        return widgetParam;
    }
    
    public static boolean getWidgetPush() {
        return widgetPush;
    }

    public static boolean getWidgetStatus() {
        return widgetStatus;
    }
    
    public static boolean isCertificate() {
        return isCertificate;
    }

    public static boolean isCheckAppSign() {
        return isCheckAppSign;
    }

    public static boolean isCheckService() {
        return isCheckService;
    }

    public static boolean isForceConnected() {
        return isForceConnected;
    }

    public static boolean isIncreUpdate() {
        return isIncreUpdate;
    }

    public static boolean isOfflineLogin() {
        return isOfflineLogin;
    }

    public static boolean isSaveDataToBox() {
        return saveDataToBox;
    }

    public static void setAppUpdate(boolean appUpdate) {
    	AppStatusVO.appUpdate = appUpdate;
    }

    public static void setAuthMam(boolean isAuthMam) {
    	AppStatusVO.isAuthMam = isAuthMam;
    }

    /**
     * Unlike setCheckService, this only assigns the flag and leaves Http untouched.
     */
    public static void setCertificate(boolean isCertificate) {
        AppStatusVO.isCertificate = isCertificate;
    }

    public static void setCheckAppSign(boolean isCheckAppSign) {
    	AppStatusVO.isCheckAppSign = isCheckAppSign;
    }

    public static void setCheckRoot(boolean checkRoot) {
        AppStatusVO.checkRoot = checkRoot;
    }

    /**
     * Assigns the flag first, then passes the same value to Http.setCheckTrustCert, so this flag
     * and Http's trust-certificate setting change together. The field is private, so callers can
     * only change it through this setter and always reach Http too.
     */
    public static void setCheckService(boolean isCheckService) {
    	AppStatusVO.isCheckService = isCheckService;
        Http.setCheckTrustCert(isCheckService);
    }

    public static void setForceConnected(boolean isForceConnected) {
    	AppStatusVO.isForceConnected = isForceConnected;
    }
    
    public static void setIncreUpdate(boolean isIncreUpdate) {
    	AppStatusVO.isIncreUpdate = isIncreUpdate;
    }

    public static void setMcmStatus(boolean mcmStatus) {
    	AppStatusVO.mcmStatus = mcmStatus;
    }

    public static void setMdmStatus(boolean mdmStatus) {
        AppStatusVO.mdmStatus = mdmStatus;
    }

    public static void setOfflineLogin(boolean isOfflineLogin) {
    	AppStatusVO.isOfflineLogin = isOfflineLogin;
    }

    public static void setSaveDataToBox(boolean saveDataToBox) {
    	AppStatusVO.saveDataToBox = saveDataToBox;
    }

    public static void setStartReport(boolean startReport) {
    	AppStatusVO.startReport = startReport;
    }

    public static void setWidgetAnalytics(boolean widgetAnalytics) {
    	AppStatusVO.widgetAnalytics = widgetAnalytics;
    }

    public static void setWidgetParam(boolean widgetParam) {
        AppStatusVO.widgetParam = widgetParam;
    }

    public static void setWidgetPush(boolean widgetPush) {
        AppStatusVO.widgetPush = widgetPush;
    }

    public static void setWidgetStatus(boolean widgetStatus) {
        AppStatusVO.widgetStatus = widgetStatus;
    }
}
