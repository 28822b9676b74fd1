/*
 * Holds three auto-download options as plain fields: whether apps download on their own, a network
 * setting kept as text, and a tile flag. The class only stores them; it applies no checks and no
 * defaults other than Java's false and null.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo;

public class AutoDownloadAppOptionVO {
    private boolean isAutoDownloadApp;
    private String autoDownloadNetwork;
    private boolean isWantTile;

    public boolean isAutoDownloadApp() {
        return isAutoDownloadApp;
    }

    public void setIsAutoDownloadApp(boolean isAutoDownloadApp) {
        this.isAutoDownloadApp = isAutoDownloadApp;
    }

    public String getAutoDownloadNetwork() {
        return autoDownloadNetwork;
    }

    public void setAutoDownloadNetwork(String autoDownloadNetwork) {
        this.autoDownloadNetwork = autoDownloadNetwork;
    }

    public boolean isWantTile() {
        return isWantTile;
    }

    public void setIsWantTile(boolean isWantTile) {
        this.isWantTile = isWantTile;
    }
}
