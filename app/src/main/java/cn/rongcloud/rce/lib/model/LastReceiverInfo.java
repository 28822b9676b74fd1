/*
 * Parcelable record of the most recent receiver of a group join request: group, requester and
 * receiver names and ids, the receiver's status and portrait, and timestamps. Fields are written
 * and read through ParcelUtils in one fixed order, and CREATOR rebuilds instances through the
 * Parcel constructor, so both methods must change together. The receiver status is stored as an
 * int and decoded through GroupJoinApprovalInfo.GroupJoinApprovalStatus.
 */
package cn.rongcloud.rce.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;

public class LastReceiverInfo implements Parcelable {
    private String groupId;
    private String groupName;
    private String requesterId;
    private String requesterName;
    private String receiverId;
    private String receiverName;
    /**
     * Raw approval code, which either setter can fill and getReceiverStatus decodes.
     */
    private int receiverStatus;
    private String receiverPortrait;
    private long createTime;
    private long updateTime;

    public LastReceiverInfo() {
    }

    /**
     * Reads in the same order writeToParcel writes: groupId, groupName, requesterId,
     * requesterName, receiverId, receiverName, receiverStatus, receiverPortrait, createTime,
     * updateTime.
     */
    public LastReceiverInfo(Parcel in) {
        groupId = ParcelUtils.readFromParcel(in);
        groupName = ParcelUtils.readFromParcel(in);
        requesterId = ParcelUtils.readFromParcel(in);
        requesterName = ParcelUtils.readFromParcel(in);
        receiverId = ParcelUtils.readFromParcel(in);
        receiverName = ParcelUtils.readFromParcel(in);
        // The status is read as an int between the two name strings and the portrait string;
        // moving it here without moving the write breaks every field after it.
        receiverStatus = ParcelUtils.readIntFromParcel(in);
        receiverPortrait = ParcelUtils.readFromParcel(in);
        // The two timestamps come last, read as longs to match the long writes.
        createTime = ParcelUtils.readLongFromParcel(in);
        updateTime = ParcelUtils.readLongFromParcel(in);
    }

    public static final Creator<LastReceiverInfo> CREATOR = new Creator<LastReceiverInfo>() {
        @Override
        public LastReceiverInfo createFromParcel(Parcel in) {
            return new LastReceiverInfo(in);
        }

        @Override
        public LastReceiverInfo[] newArray(int size) {
            return new LastReceiverInfo[size];
        }
    };

    public long getCreateTime() {
        return createTime;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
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

    /**
     * Decodes through GroupJoinApprovalStatus.valueOf, so an unknown code such as 9 reads as
     * PENDING_APPROVAL and this getter never returns null.
     */
    public GroupJoinApprovalInfo.GroupJoinApprovalStatus getReceiverStatus() {
        return GroupJoinApprovalInfo.GroupJoinApprovalStatus.valueOf(receiverStatus);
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
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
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

    /**
     * Stores the code as given without checking it; a value outside 0 to 3 is kept and later reads
     * as PENDING_APPROVAL.
     */
    public void setReceiverStatus(int receiverStatus) {
        this.receiverStatus = receiverStatus;
    }

    /**
     * Stores the enum's numeric value, for example APPROVED becomes 1; a null argument throws
     * NullPointerException.
     */
    public void setReceiverStatus(GroupJoinApprovalInfo.GroupJoinApprovalStatus joinApprovalStatus) {
        this.receiverStatus = joinApprovalStatus.getValue();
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, groupId);
        ParcelUtils.writeToParcel(dest, groupName);
        ParcelUtils.writeToParcel(dest, requesterId);
        ParcelUtils.writeToParcel(dest, requesterName);
        ParcelUtils.writeToParcel(dest, receiverId);
        ParcelUtils.writeToParcel(dest, receiverName);
        // Writes the int status between the receiver name and portrait, the position where the
        // constructor reads it with readIntFromParcel.
        ParcelUtils.writeToParcel(dest, receiverStatus);
        ParcelUtils.writeToParcel(dest, receiverPortrait);
        ParcelUtils.writeToParcel(dest, createTime);
        ParcelUtils.writeToParcel(dest, updateTime);
    }
}
