package org.sytavik.wbpalmstar.plugin.uexemm.vo;

/**
 * Options of getLoginProperty: read the stored (offline) properties, and the grid's jwtKey.
 */
public class LoginPropertyOptionVO {
    public boolean isGetOfflineData;
    public String jwtKey;
}
