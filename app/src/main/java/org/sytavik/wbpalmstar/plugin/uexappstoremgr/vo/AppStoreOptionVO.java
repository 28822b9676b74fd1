package org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo;

/**
 * Holds the app store's display and behaviour options as static flags, shared process-wide and
 * given their defaults when the class loads. Callers read them through the isX getters and change
 * them through the matching setX setters. No setter does anything beyond assigning its field.
 */
public class AppStoreOptionVO {
    /**
     * isShowMCMDocument, isShowAddBtn, isCanDelApp, isShowAddBtnFirst, isShowAdView, isShowDiscuss
     * and isShowClassificationAppList default to true.
     */
    private static boolean isShowMCMDocument = true;
    private static boolean isShowAddBtn = true;
    private static boolean isCanDelApp = true;
    private static boolean isShowAddBtnFirst = true;
    /**
     * Defaults to false, as do isShowAllViewsInWeb and onAppClickCbToWeb. These three stay off
     * until their setters pass true.
     */
    private static boolean isShowAllAppsInMain = false;
    private static boolean isShowAdView = true;
    private static boolean isShowDiscuss = true;
    private static boolean isShowClassificationAppList = true;//是否展示应用商店分类中的应用列表
    /**
     * When false, the default, the store starts with its root view. Only a call to
     * setShowAllViewsInWeb changes the choice.
     */
    private static boolean isShowAllViewsInWeb = false;//应用商店的启动方式，默认为false，意为启动rootView
    /**
     * False, the default, keeps the click callback configured on the developer server. True is
     * read through isOnAppClickCbToWeb.
     */
    private static boolean onAppClickCbToWeb = false;//点击应用列表中的应用时触发的回调方式，默认为false，是在开发者服务器中设置的回调方式

    public static boolean isCanDelApp() {
        return isCanDelApp;
    }

    public static boolean isOnAppClickCbToWeb() {
        return onAppClickCbToWeb;
    }

    public static boolean isShowAdView() {
        return isShowAdView;
    }

    public static boolean isShowAddBtn() {
        return isShowAddBtn;
    }

    public static boolean isShowAddBtnFirst() {
        return isShowAddBtnFirst;
    }
    
    public static boolean isShowAllAppsInMain() {
        return isShowAllAppsInMain;
    }

    public static boolean isShowAllViewsInWeb() {
        return isShowAllViewsInWeb;
    }

    public static boolean isShowClassificationAppList() {
        return isShowClassificationAppList;
    }

    public static boolean isShowDiscuss() {
        return isShowDiscuss;
    }

    public static boolean isShowMCMDocument() {
        return isShowMCMDocument;
    }

    /**
     * Assigns only the flag. Since the value is static, every later caller sees the new setting.
     */
    public static void setCanDelApp(boolean isCanDelApp) {
        AppStoreOptionVO.isCanDelApp = isCanDelApp;
    }

    public static void setOnAppClickCbToWeb(boolean onAppClickCbToWeb) {
        AppStoreOptionVO.onAppClickCbToWeb = onAppClickCbToWeb;
    }

    public static void setShowAdView(boolean isShowAdView) {
        AppStoreOptionVO.isShowAdView = isShowAdView;
    }

    public static void setShowAddBtn(boolean isShowAddBtn) {
        AppStoreOptionVO.isShowAddBtn = isShowAddBtn;
    }

    public static void setShowAddBtnFirst(boolean isShowAddBtnFirst) {
        AppStoreOptionVO.isShowAddBtnFirst = isShowAddBtnFirst;
    }

    public static void setShowAllAppsInMain(boolean isShowAllAppsInMain) {
        AppStoreOptionVO.isShowAllAppsInMain = isShowAllAppsInMain;
    }

    public static void setShowAllViewsInWeb(boolean isShowAllViewsInWeb) {
        AppStoreOptionVO.isShowAllViewsInWeb = isShowAllViewsInWeb;
    }

    public static void setShowClassificationAppList(boolean isShowClassificationAppList) {
        AppStoreOptionVO.isShowClassificationAppList = isShowClassificationAppList;
    }

    public static void setShowDiscuss(boolean isShowDiscuss) {
        AppStoreOptionVO.isShowDiscuss = isShowDiscuss;
    }

    public static void setShowMCMDocument(boolean isShowMCMDocument) {
        AppStoreOptionVO.isShowMCMDocument = isShowMCMDocument;
    }
}
