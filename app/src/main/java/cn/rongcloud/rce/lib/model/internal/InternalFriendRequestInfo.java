package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.FriendRequestInfo;

import java.util.List;

/**
 * Reply of /friends/request_list?version: friend requests changed since that version.
 */
public class InternalFriendRequestInfo {
    private List<FriendRequestInfo> data;
    private long version;

    public List<FriendRequestInfo> getFriendRequestInfoList() {
        return data;
    }

    public long getVersion() {
        return version;
    }
}
