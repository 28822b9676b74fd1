package org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo;

/**
 * Holds an evaluation to submit: app, user, text and star level. Every value, including starLevel,
 * is kept as a string and is not checked here, so a range check on the rating falls to the caller.
 */
public class SubmitAppEvaluteVO {
    private String appId;
    private String userName;
    private String evaluteInfo;
    private String starLevel;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEvaluteInfo() {
        return evaluteInfo;
    }

    public void setEvaluteInfo(String evaluteInfo) {
        this.evaluteInfo = evaluteInfo;
    }

    public String getStarLevel() {
        return starLevel;
    }

    public void setStarLevel(String starLevel) {
        this.starLevel = starLevel;
    }
}
