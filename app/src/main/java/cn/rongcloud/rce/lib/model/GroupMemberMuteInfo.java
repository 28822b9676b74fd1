/*
 * Pairs a group member's id with that member's mute status from GroupTask, as a plain mutable
 * holder with no logic.
 */
package cn.rongcloud.rce.lib.model;

import cn.rongcloud.rce.lib.GroupTask;

public class GroupMemberMuteInfo {

    /**
     * Package-private, so code in this package can read and write it directly without going
     * through the accessors.
     */
    String memberId;

    GroupTask.GroupMemberMuteStatus memberMuteStatus;

    public GroupMemberMuteInfo() {
    }

    public GroupMemberMuteInfo(String memberId, GroupTask.GroupMemberMuteStatus memberMuteStatus) {
        this.memberId = memberId;
        this.memberMuteStatus = memberMuteStatus;
    }

    public String getMemberId() {
        return memberId;
    }

    public GroupTask.GroupMemberMuteStatus getMemberMuteStatus() {
        return memberMuteStatus;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setMemberMuteStatus(GroupTask.GroupMemberMuteStatus memberMuteStatus) {
        this.memberMuteStatus = memberMuteStatus;
    }
}
