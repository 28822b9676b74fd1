/*
 * Holds the starred contacts under "data" with the reply's version; Gson leaves the list null and
 * the version 0 when their keys are missing.
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.FavContactInfo;

import java.util.List;

/**
 * Reply of /userrelation/starcontacts?version: the starred contacts.
 */
public class InternalFavContactListInfo {
    private List<FavContactInfo> data;
    private long version;

    public List<FavContactInfo> getData() {
        return data;
    }

    public long getVersion() {
        return version;
    }
}
