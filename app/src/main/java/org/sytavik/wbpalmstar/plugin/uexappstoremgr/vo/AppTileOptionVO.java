/*
 * Holds two static switches for the tile home page. They are shared by every caller in the
 * process, so a change is seen everywhere at once; for example, AppTileBean.getShowTileList shows
 * every tile while isShowAllTileInMain is true.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo;

/**
 * Tile home page options, static and shared process-wide like AppStoreOptionVO.
 */
public class AppTileOptionVO {
    /**
     * False by default, so only tiles that were added or shown by default appear on the home page.
     */
    private static boolean isShowAllTileInMain = false;
    private static boolean isShowAllTileInOnePage = true;

    public static boolean isShowAllTileInMain() {
        return isShowAllTileInMain;
    }

    public static void setShowAllTileInMain(boolean showAllTileInMain) {
        isShowAllTileInMain = showAllTileInMain;
    }

    public static boolean isShowAllTileInOnePage() {
        return isShowAllTileInOnePage;
    }

    public static void setShowAllTileInOnePage(boolean showAllTileInOnePage) {
        isShowAllTileInOnePage = showAllTileInOnePage;
    }
}
