package cn.rongcloud.rce.lib.model.internal;

import cn.rongcloud.rce.lib.model.FriendInfo;

import java.util.List;

/**
 * Reply of /friends?version: friends changed since that version.
 */
public class InternalFriendsInfo {
    private List<FriendInfo> data;
    private long version;

    public List<FriendInfo> getFriendInfoList() {
        return data;
    }

    public long getVersion() {
        return version;
    }
}
