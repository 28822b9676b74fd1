package org.sytavik.wbpalmstar.plugin.uexemm.vo;

/**
 * The EMM settings of the widget's config.xml (EMMConfigManager reads them).
 */
public class EMMConfigVO {
    public String baiduLocationAK;
    public boolean isAutoStartReport = false;
    public boolean isShowUpgradeAuto = true;
    public boolean isShowUpgradeManual = true;
    public boolean isRealTimePatchUpdate = false;
    public boolean isExitApp = false;
}
