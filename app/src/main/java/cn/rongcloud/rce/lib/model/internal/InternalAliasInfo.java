/*
 * Holds the reply's alias list under "data" and its version. The getter hands back the list
 * itself, which is null when the reply has no "data" key.
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.StaffAliasInfo;

import java.util.List;

/**
 * Reply of /userrelation/alias?version: aliases changed since that version.
 */
public class InternalAliasInfo {
    private List<StaffAliasInfo> data;
    private long version;

    public List<StaffAliasInfo> getStaffAliasInfoList() {
        return data;
    }

    public long getVersion() {
        return version;
    }
}
