/*
 * Has getters but no setters, so the values arrive only by filling the fields directly. A key
 * missing from the JSON leaves its field null. pageSize and indexId are kept as text, and callers
 * must parse them.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo;

/**
 * Params of getAppList, read from the page's JSON by gson.
 */
public class GetAppListVO {
    private String opId;
    private String type;
    private String key;
    private String pageSize;
    private String indexId;
    private String appStoreHostType;
    private String jwtToken;
    private String jwtKey;
    private String userId;

    public String getOpId() {
        return opId;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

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
