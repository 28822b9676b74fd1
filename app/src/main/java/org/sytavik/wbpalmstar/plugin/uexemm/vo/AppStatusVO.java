/*
 * Plain holder of EMM switches; the defaults turn reporting, update, push and analytics on and the
 * checks, certificate, patch and offline-login options off.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.vo;

/**
 * The app's EMM switches (start report, update, push, analytics, checks).
 */
public class AppStatusVO {
    public boolean startReport = true;
    public boolean widgetStatus = true;
    public boolean appUpdate = true;
    public boolean widgetParam = true;
    public boolean widgetPush = true;
    public boolean widgetAnalytics = true;
    public boolean checkRoot = false;
    public boolean isCertificate = false;
    public boolean isPatchUpdate = false;
    /**
     * Unlike the other is* flags, forced connection defaults to on.
     */
    public boolean isForceConnected = true;
    public boolean isCheckAppSign = false;
    public boolean isCheckService = false;
    public boolean isOfflineLogin = false;
}
