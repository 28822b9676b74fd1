package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.FavGroupInfo;

import java.util.List;

/**
 * Reply of /favgroups?version: the starred groups changed since that version.
 */
public class InternalFavGroupListInfo {
    private List<FavGroupInfo> data;
    private long version;

    public List<FavGroupInfo> getData() {
        return data;
    }

    public long getVersion() {
        return version;
    }
}
