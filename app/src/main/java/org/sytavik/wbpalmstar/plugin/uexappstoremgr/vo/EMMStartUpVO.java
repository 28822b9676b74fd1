/*
 * Holds the parsed start-report result for one app: its status, a possible newer package with its
 * version and package type, and how an update is to be offered. All fields are plain values with
 * no checks; the only derived value is hasNewAppUrl.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo;

import android.text.TextUtils;

/**
 * What the start report (or the upgrade strategy) says of an app: its state, a newer package and
 * how to offer it.
 */
public class EMMStartUpVO {
    /**
     * Kept as given, next to the parsed fields, for callers that need the whole report.
     */
    private String jsonStr;
    private String widgetStatus;
    private String newAppUrl;
    /**
     * Both flags default to false, so a report that never sets them asks for neither a
     * confirmation nor a forced update.
     */
    private boolean needConfirm;
    private boolean forceUpdate;
    private String updateHints;
    private String closeHints;
    private String strategyId;
    private String pkgType;
    private String newVersion;

    public String getJsonStr() {
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

    public String getWidgetStatus() {
        return widgetStatus;
    }

    public void setWidgetStatus(String widgetStatus) {
        this.widgetStatus = widgetStatus;
    }

    public String getNewAppUrl() {
        return newAppUrl;
    }

    public void setNewAppUrl(String newAppUrl) {
        this.newAppUrl = newAppUrl;
    }

    /**
     * True only for a non-null, non-empty URL; both null and "" count as no new package.
     */
    public boolean hasNewAppUrl() {
        return !TextUtils.isEmpty(newAppUrl);
    }

    public boolean getNeedConfirm() {
        return needConfirm;
    }

    public void setNeedConfirm(boolean needConfirm) {
        this.needConfirm = needConfirm;
    }

    public boolean getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getUpdateHints() {
        return updateHints;
    }

    public void setUpdateHints(String updateHints) {
        this.updateHints = updateHints;
    }

    public String getCloseHints() {
        return closeHints;
    }

    public void setCloseHints(String closeHints) {
        this.closeHints = closeHints;
    }

    public String getStrategyId() {
        return strategyId;
    }

    public void setStrategyId(String strategyId) {
        this.strategyId = strategyId;
    }

    public String getPkgType() {
        return pkgType;
    }

    public void setPkgType(String pkgType) {
        this.pkgType = pkgType;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }
}
