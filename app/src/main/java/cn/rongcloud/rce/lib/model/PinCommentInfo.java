/*
 * Plain holder for one comment, filled either by Gson using the key on each field or field by
 * field through the setters. Several keys differ from the field names, so a field can be renamed
 * only if its annotation is kept.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * A comment on a PIN, from /pins/{uid}/comments or t_pin_comment.
 */
public class PinCommentInfo {
    @SerializedName("uid")
    private String uid;
    @SerializedName("pin_uid")
    private String pinUid;
    @SerializedName("user_id")
    private String publisherUid;
    /**
     * Holds the parent comment's id as sent under parent_comment_id; a missing key leaves it null.
     */
    @SerializedName("parent_comment_id")
    private String parentUid;
    @SerializedName("content")
    private String content;
    /**
     * The create_dt value as a long, with no unit conversion here.
     */
    @SerializedName("create_dt")
    private long commentTime;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPinUid() {
        return pinUid;
    }

    public void setPinUid(String pinUid) {
        this.pinUid = pinUid;
    }

    public String getPublisherUid() {
        return publisherUid;
    }

    public void setPublisherUid(String publisherUid) {
        this.publisherUid = publisherUid;
    }

    public String getParentUid() {
        return parentUid;
    }

    public void setParentUid(String parentUid) {
        this.parentUid = parentUid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCommentTime() {
        return commentTime;
    }

    public void setCommentTime(long commentTime) {
        this.commentTime = commentTime;
    }
}
