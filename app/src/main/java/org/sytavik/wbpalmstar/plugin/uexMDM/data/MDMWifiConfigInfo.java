/*
 * Pairs a platform WifiConfiguration with two int flags, auto-join and list membership, through
 * plain getters and setters. The CONFIGINFO constants define list modes, but nothing in this class
 * ties them to the fields.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM.data;

import android.net.wifi.WifiConfiguration;

public class MDMWifiConfigInfo {

    public static final int CONFIGINFO_NORMAL_LIST = -1;
    public static final int CONFIGINFO_BLACK_LIST = 0;
    public static final int CONFIGINFO_WHITE_LIST = 1;
    public static final int CONFIGINFO_RESTRICTALL = 2;

    private WifiConfiguration wifiConfig;

    /**
     * 是否自动加入 1 ：是 0：否 -1 ：无
     */
    private int isAutoJoin = -1;

    /**
     * 是否在列表 1 ：是 0：否 -1 ：无
     */
    private int isWhitelist;

    /**
     * getWifiConfig, get wifiConfiguration
     *
     * @return return wifiConfiguration
     */
    public WifiConfiguration getWifiConfig() {
        return wifiConfig;
    }

    /**
     * setWifiConfig
     */
    public void setWifiConfig(WifiConfiguration wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    public int isAutoJoin() {
        return isAutoJoin;
    }

    public void setAutoJoin(int isAutoJoin) {
        this.isAutoJoin = isAutoJoin;
    }

    /**
     * Unlike isAutoJoin, which starts at -1, this field holds 0 until a setter is called.
     */
    public int isWhitelist() {
        return isWhitelist;
    }

    public void setWhitelist(int isWhitelist) {
        this.isWhitelist = isWhitelist;
    }


}
