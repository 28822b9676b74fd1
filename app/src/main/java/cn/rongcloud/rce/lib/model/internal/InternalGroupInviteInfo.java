package cn.rongcloud.rce.lib.model.internal;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of /groups/{id}/invite: 1 when the invitation waits for the owner's approval.
 */
public class InternalGroupInviteInfo {
    @SerializedName("need_join_permit")
    private int needJoinPermit;

    public int getNeedJoniPermit() {
        return needJoinPermit;
    }
}
