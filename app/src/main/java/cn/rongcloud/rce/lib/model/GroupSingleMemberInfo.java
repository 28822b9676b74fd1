/*
 * Extends the group member record with the group id and member id that identify one member within
 * one group.
 */
package cn.rongcloud.rce.lib.model;

public class GroupSingleMemberInfo extends GroupMemberInfo {
    private String gid;
    private String mid;

    public String getGroupId() {
        return gid;
    }

    public String getMid() {
        return mid;
    }

    public void setGroupId(String groupId) {
        this.gid = groupId;
    }

    /**
     * Also copies the id into the inherited member id, so both ids stay equal after this call.
     */
    public void setMid(String mid) {
        this.mid = mid;
        setId(this.mid);
    }
}
