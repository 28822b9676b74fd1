package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

/**
 * The start report's answer: status and policy (disabled plug-ins and windows, push, screenshots, data wipe) and the
 * new version offered.
 */
public class EMMStartReportResVO {
    public String status;
    public String closeHints;
    public String widgetStatus;
    public String widgetPlugins;
    public String widgetWnds;
    public String pushMes;
    public String appParam;
    public String reportMethod;
    public String eraseData;
    public boolean enableScreenShot = true;
    public String newAppUrl;
    public String newVersion;
    public String pkgType;
    public String forceUpdate;
    public String needConfirm;
    public String updateHints;
    public String strategyId;

    public EMMStartReportResVO() {
    }

    /** A grey-release version kept under its strategy. */
    public EMMStartReportResVO(String strategyId, String newVersion) {
        this.strategyId = strategyId;
        this.newVersion = newVersion;
    }
}
