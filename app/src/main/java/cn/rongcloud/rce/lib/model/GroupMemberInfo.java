/*
 * Holds one member's fields as Gson reads them, plus three transient fields that Gson skips and
 * callers fill through setters. User type, mute status and the executive flag stay raw ints and
 * are converted only in their getters and setters, so the stored form matches the JSON form.
 */
package cn.rongcloud.rce.lib.model;

import cn.rongcloud.rce.lib.GroupTask;

import com.google.gson.annotations.SerializedName;

/**
 * A member of a group, from /groups/{id}/members or rebuilt from t_group_member joined with
 * t_staff. The member's user id is both getId and getMemberId; nickName is the alias inside the
 * group (galias), alias is the current user's own alias for that colleague (salias).
 */
public class GroupMemberInfo {
    @SerializedName("id")
    private String id;
    /**
     * These empty-string defaults for name, portrait and group alias remain when a reply omits the
     * key; a key present with null still overwrites them.
     */
    @SerializedName("name")
    private String name = "";
    @SerializedName("portrait_url")
    private String portraitUrl = "";
    @SerializedName("mobile")
    private String mobile;
    @SerializedName("user_type")
    private int userType;
    @SerializedName("alias")
    private String nickName = "";
    @SerializedName("order")
    private int order;
    @SerializedName("mute_status")
    private int muteStatus;
    @SerializedName("create_dt")
    private long createDt;
    @SerializedName("update_dt")
    private long updateDt;
    /**
     * Transient, so never read from or written to JSON; null until a setter runs.
     */
    private transient String alias;
    private transient String departPath;
    private transient String departName;
    @SerializedName("is_executive")
    private int executive;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Reads the same field as getId; no separate member id is stored.
     */
    public String getMemberId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public String getMobile() {
        return mobile;
    }

    public UserType getUserType() {
        return UserType.valueOf(userType);
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public GroupTask.GroupMemberMuteStatus getMemberMuteStatus() {
        return GroupTask.GroupMemberMuteStatus.valueOf(muteStatus);
    }

    /**
     * Stores the enum's number; a null status throws NullPointerException here.
     */
    public void setGroupMemberStatus(GroupTask.GroupMemberMuteStatus status) {
        this.muteStatus = status.getValue();
    }

    public long getCreateDt() {
        return createDt;
    }

    public long getUpdateDt() {
        return updateDt;
    }

    public String getDepartPath() {
        return departPath;
    }

    public void setDepartPath(String departPath) {
        this.departPath = departPath;
    }

    public String getDepartName() {
        return departName;
    }

    public void setDepartName(String departName) {
        this.departName = departName;
    }

    /**
     * Only 1 counts as executive; 0, 2 or any other value reads as false.
     */
    public boolean isExecutive() {
        return executive == 1;
    }

    /**
     * Writes back 1 or 0, so a get-then-set round trip turns an unusual server value such as 2
     * into 0.
     */
    public void setExecutive(boolean executive) {
        this.executive = executive ? 1 : 0;
    }
}
