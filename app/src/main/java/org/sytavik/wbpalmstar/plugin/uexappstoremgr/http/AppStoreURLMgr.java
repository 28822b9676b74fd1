/*
 * Keeps in static fields the host that store URLs are built on, an ad URL, and an account name and
 * password, each with its own setter. Every getUrl method except getUrlMcmAd joins the host,
 * "/appstore/" and a fixed path. The host must therefore be set through initUrls before the URLs
 * are used.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.http;

import android.content.Context;

/**
 * The app store server's URLs, all under the host given to open (or the appstore_host string),
 * and the account set by setKeyAndValue.
 */
public class AppStoreURLMgr {
    private static String appStoreHost = "";
    private static String urlMcmAd = "";
    private static String userName = "";
    private static String passWord = "";

    public static void initUrls(Context context, String host, String mainAppId) {
        // A null host is stored as an empty string, so url never inserts the text "null".
        appStoreHost = host == null ? "" : host;
    }

    private static String url(String path) {
        // The host is joined as given, so a host ending in a slash gives a double slash before
        // appstore.
        return appStoreHost + "/appstore/" + path;
    }

    public static String getAppStoreHost() {
        return appStoreHost;
    }

    public static String getUrlAppDetial() {
        return url("appDetail");
    }

    public static String getUrlSearchList() {
        return url("searchList");
    }

    public static String getUrlCategoryList() {
        return url("categoryList");
    }

    public static String getUrlGreatAppList() {
        return url("greatAppList");
    }

    public static String getUrlRankingList() {
        return url("rankingList");
    }

    public static String getUrlInstallAppList() {
        return url("installAppList");
    }

    public static String getUrlGetAppEvalute() {
        return url("getAppEvalute");
    }

    public static String getUrlSubmitAppEvalute() {
        return url("submitAppEvalute");
    }

    public static String getUrlGetAppVersionInfo() {
        return url("getAppVersionInfo");
    }

    public static String getUrlCheckUpdate() {
        return url("checkUpdate");
    }

    public static String getUrlGetTiles() {
        return url("getTiles");
    }

    public static String getUrlReportAppVersion() {
        return url("reportAppVersion");
    }

    public static String getUrlReportAppDel() {
        return url("reportAppDel");
    }

    /** The strategy id takes the place of "{strategyId}". */
    public static String getUrlUpgradeStrategy() {
        return url("upgradeStrategy/{strategyId}");
    }

    public static String getUrlMcmAd() {
        return urlMcmAd;
    }

    public static void setUrlMcmAd(String url) {
        // Stored as given, not built on the host like the other URLs.
        urlMcmAd = url;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static String getPassWord() {
        return passWord;
    }

    public static void setPassWord(String password) {
        passWord = password;
    }
}
