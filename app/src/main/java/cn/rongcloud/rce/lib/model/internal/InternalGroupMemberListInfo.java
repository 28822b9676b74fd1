/*
 * Wraps the member list found under the reply's "data" key; the list is null when that key is
 * absent.
 */
package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.GroupMemberInfo;

import java.util.List;

/**
 * Reply of /groups/{id}/members.
 */
public class InternalGroupMemberListInfo {
    private List<GroupMemberInfo> data;

    public List<GroupMemberInfo> getData() {
        return data;
    }
}
