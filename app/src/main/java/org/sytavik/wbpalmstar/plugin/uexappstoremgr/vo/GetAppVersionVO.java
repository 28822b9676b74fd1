/*
 * Carries one public appId field that callers read and write directly.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo;

public class GetAppVersionVO {
    public String appId;
}
