/*
 * Gson-mapped, Serializable record of one request to join a group that needs approval: who asked,
 * who reviews it, which group, when it was created and updated, and its status. The JSON keys "id"
 * and "name" belong to the group and are exposed as getGroupId and getGroupName. The status
 * arrives as an int code and is converted through the nested GroupJoinApprovalStatus enum, whose
 * lookup never returns null.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GroupJoinApprovalInfo implements Serializable {
    @SerializedName("requester_id")
    private String requesterId;
    @SerializedName("requester_name")
    private String requesterName;
    @SerializedName("receiver_id")
    private String receiverId;
    @SerializedName("receiver_name")
    private String receiverName;
    @SerializedName("receiver_portrait_url")
    private String receiverPortrait;
    /**
     * Group name from the "name" key, read through getGroupName and written through setGroupName.
     */
    @SerializedName("name")
    private String name;
    /**
     * Group id from the "id" key, read through getGroupId and written through setGroupId.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("create_dt")
    private long createTime;
    @SerializedName("update_dt")
    private long updateTime;
    /**
     * Code taken from the JSON "receiver_status" key; it is read as a GroupJoinApprovalStatus
     * through getJoinApprovalStatus.
     */
    @SerializedName("receiver_status")
    private int approvalStatus;

    public long getCreateTime() {
        return createTime;
    }

    public String getGroupId() {
        return id;
    }

    public String getGroupName() {
        return name;
    }

    /**
     * Converts the stored code on each call; an unknown code reads as PENDING_APPROVAL.
     */
    public GroupJoinApprovalStatus getJoinApprovalStatus() {
        return GroupJoinApprovalStatus.valueOf(approvalStatus);
    }

    public String getReceiverId() {
        return receiverId;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getReceiverPortrait() {
        return receiverPortrait;
    }

    public String getRequesterId() {
        return requesterId;
    }

    public String getRequesterName() {
        return requesterName;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setGroupId(String groupId) {
        this.id = groupId;
    }

    public void setGroupName(String groupName) {
        this.name = groupName;
    }

    /**
     * Keeps only the enum's numeric value; a null argument throws NullPointerException.
     */
    public void setJoinApprovalStatus(GroupJoinApprovalStatus joinApprovalStatus) {
        this.approvalStatus = joinApprovalStatus.getValue();
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public void setReceiverPortrait(String receiverPortrait) {
        this.receiverPortrait = receiverPortrait;
    }

    public void setRequesterId(String requesterId) {
        this.requesterId = requesterId;
    }

    public void setRequesterName(String requesterName) {
        this.requesterName = requesterName;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Each constant carries an explicit code from 0 to 3, so stored values do not depend on
     * declaration order.
     */
    public enum GroupJoinApprovalStatus {
        /**
         * 待审批
         */
        PENDING_APPROVAL(0),
        /**
         * 已同意
         */
        APPROVED(1),
        /**
         * 审批已超时
         */
        EXPIRED_APPROVAL(2),
        /**
         * 审批已无效
         */
        INVALID_APPROVAL(3);

        private int value;

        GroupJoinApprovalStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans all constants for a matching code; for example 2 gives EXPIRED_APPROVAL, while an
         * unmatched code such as 7 falls back to PENDING_APPROVAL, so unknown data reads as still
         * awaiting approval.
         */
        public static GroupJoinApprovalStatus valueOf(int type) {
            for (GroupJoinApprovalStatus item : GroupJoinApprovalStatus.values()) {
                if (type == item.getValue()) {
                    return item;
                }
            }

            return GroupJoinApprovalStatus.PENDING_APPROVAL;
        }
    }
}
