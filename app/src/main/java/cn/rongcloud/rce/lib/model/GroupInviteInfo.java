package cn.rongcloud.rce.lib.model;

/**
 * Outcome of an invitation to a group: whether the owner must approve the new members.
 */
public class GroupInviteInfo {
    private boolean needJoinPermit;

    public boolean getNeedJoinPermit() {
        return needJoinPermit;
    }

    public void setNeedJoinPermit(boolean needJoinPermit) {
        this.needJoinPermit = needJoinPermit;
    }
}
