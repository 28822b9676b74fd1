package org.sytavik.wbpalmstar.plugin.uexemm.vo;

/**
 * Which service an EMM call goes to: 0 the EMM host, 1 the grid host of jwtKey; and the tenant account of a start report.
 */
public class EMMAppVO {
    public int serviceType;
    public String jwtKey;
    public String tenantAccount;
}
