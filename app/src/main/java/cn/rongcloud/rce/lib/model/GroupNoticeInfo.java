/*
 * Gson-filled notice holding its creator, text and creation time. It is read-only, and the
 * create_dt key lands in createTime as a long.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * A group's notice, from /groups/{id}/notice; kept as JSON in t_group.notice.
 */
public class GroupNoticeInfo {
    @SerializedName("creator_id")
    private String creatorId;
    @SerializedName("content")
    private String content;
    @SerializedName("create_dt")
    private long createTime;

    public String getCreatorId() {
        return creatorId;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }
}
