/*
 * Holds the three request values for fetching an app's evaluations. All of them are kept as
 * strings, including startIndex, with no parsing or checks.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo;

public class GetAppEvaluteVO {
    private String appId;
    private String startIndex;
    private String action;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(String startIndex) {
        this.startIndex = startIndex;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
