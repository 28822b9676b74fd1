/*
 * Builds the EMM server's endpoint addresses by joining a configured host with fixed paths. The
 * hosts are static, so every address reflects the latest initUrl call. Suffix getters give the
 * bare paths so that a caller can join them to a host of its own.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.http;

/**
 * The addresses of the EMM server's calls: the EMM host (or a grid's host, with the suffixes) and the analytics host.
 */
public class EMMURLMgr {

    /**
     * Both hosts are empty until initUrl runs, so addresses built before then are bare paths like
     * "/emm/login".
     */
    private static String emmHost = "";
    private static String analyticsHost = "";

    /** Sets the hosts; a null host keeps the one set before. */
    public static void initUrl(String newEmmHost, String newAnalyticsHost) {
        if (newEmmHost != null) {
            emmHost = trim(newEmmHost);
        }
        if (newAnalyticsHost != null) {
            analyticsHost = trim(newAnalyticsHost);
        }
    }

    private static String trim(String host) {
        // Only one slash is removed, so "h//" keeps one.
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    /**
     * The paths are kept apart from the host so they can be put on a host other than emmHost.
     */
    public static String getUrlLoginSuffix() {
        return "/emm/login";
    }

    public static String getUrlLogoutSuffix() {
        return "/emm/logout";
    }

    public static String getUrlStartReportSuffix() {
        return "/emm/startReport";
    }

    public static String getUrlGetLoginPropertySuffix() {
        return "/emm/loginProperty";
    }

    public static String getSubWidgetBindDeviceSuffix() {
        return "/emm/subWidgetBindDevice";
    }

    public static String getUrlLogin() {
        return emmHost + getUrlLoginSuffix();
    }

    public static String getUrlLogout() {
        return emmHost + getUrlLogoutSuffix();
    }

    public static String getUrlStartReport() {
        return emmHost + getUrlStartReportSuffix();
    }

    public static String getUrlGetLoginProperty() {
        return emmHost + getUrlGetLoginPropertySuffix();
    }

    public static String getUrlRegist() {
        return emmHost + "/emm/regist";
    }

    public static String getUrlSSLogin() {
        return emmHost + "/emm/ssoLogin";
    }

    public static String getUrlBindUserRelation() {
        return emmHost + "/emm/bindUserRelation";
    }

    public static String getUrlReleaseUserRelation() {
        return emmHost + "/emm/releaseUserRelation";
    }

    public static String getUrlBoundOtherInfo() {
        // The address ends in "softToken=", so the caller must append the token value.
        return emmHost + "/emm/boundOtherInfo?softToken=";
    }

    public static String getUrlValidateCode() {
        return emmHost + "/emm/validateCode?softToken=";
    }

    public static String getUrlValidateBindCode() {
        return emmHost + "/emm/validateBindCode?softToken=";
    }

    public static String getUrlChangePassword() {
        return emmHost + "/emm/changePassword";
    }

    public static String getUrlGetVerificationImage() {
        return emmHost + "/emm/verificationImage";
    }

    public static String getUrlGetGridList() {
        return emmHost + "/emm/gridList";
    }

    public static String getUrlQuertyCert() {
        // It ends with "?", leaving the whole query to the caller.
        return emmHost + "/emm/queryCert?";
    }

    public static String getUrlUpdateStrategy() {
        // The literal {strategyId} is left in place for the caller to substitute.
        return emmHost + "/emm/updateStrategy?strategyId={strategyId}";
    }

    public static String getUrlValitionTwt() {
        return emmHost + "/emm/valitionJwtToken";
    }

    public static String getUrlErrorReport() {
        return emmHost + "/emm/errorReport?softToken=";
    }

    public static String getUrlEventReport() {
        // This is the only address built on the analytics host instead of the EMM host.
        return analyticsHost + "/analytics/eventReport?softToken=";
    }
}
