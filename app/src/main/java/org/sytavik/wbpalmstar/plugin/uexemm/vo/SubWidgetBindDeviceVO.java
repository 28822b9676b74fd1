/*
 * Holds an app id and a device-binding flag.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.vo;

public class SubWidgetBindDeviceVO {
    public String appId;
    public boolean isBindDevice;
}
