/*
 * Holds the paging, host type and token values of a tile request as strings. With no setters, a
 * key missing from the JSON leaves its field null.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo;

/**
 * Params of getTiles, read from the page's JSON by gson.
 */
public class GetTilesVO {
    private String pageSize;
    private String indexId;
    private String appStoreHostType;
    private String jwtToken;
    private String jwtKey;
    private String userId;

    public String getPageSize() {
        return pageSize;
    }

    public String getIndexId() {
        return indexId;
    }

    public String getAppStoreHostType() {
        return appStoreHostType;
    }

    public String getJwtToken() {
        return jwtToken;
    }

    public String getJwtKey() {
        return jwtKey;
    }

    public String getUserId() {
        return userId;
    }
}
