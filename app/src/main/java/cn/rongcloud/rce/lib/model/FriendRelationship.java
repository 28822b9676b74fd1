/*
 * Mutable holder for how the current user relates to another staff member: the friend flag, the
 * friend-request status, the other person's StaffInfo, and the request id and message when a
 * request exists. It has no logic of its own; callers fill it through the setters or the boolean
 * constructor.
 */
package cn.rongcloud.rce.lib.model;

public class FriendRelationship {
    private boolean isFriend;
    private FriendStatus status;
    private StaffInfo staffInfo;
    private String requestId;
    private String content;

    public FriendRelationship() {
    }

    /**
     * Sets only the friend flag; status, staffInfo, requestId and content stay null until their
     * setters are called.
     */
    public FriendRelationship(boolean isFriend){
        this.isFriend=isFriend;
    }

    public String getContent() {
        return content;
    }

    public String getRequestId() {
        return requestId;
    }

    public StaffInfo getStaffInfo() {
        return staffInfo;
    }

    public FriendStatus getStatus() {
        return status;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFriend(boolean friend) {
        isFriend = friend;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setStaffInfo(StaffInfo staffInfo) {
        this.staffInfo = staffInfo;
    }

    public void setStatus(FriendStatus status) {
        this.status = status;
    }
}
