/*
 * Holds one company record as a plain data object whose fields are filled by Gson from JSON and
 * then read or changed through getters and setters. Some fields are mapped to JSON keys that
 * differ from the field names through @SerializedName, for example portrait_url, full_name,
 * group_id, member_count and group_manager_id. No method derives or checks anything: each getter
 * returns its field as stored.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

public class CompanyInfo {

    /**
     * String fields that start as "" return an empty string, not null, for any key the JSON leaves
     * out. A setter or a JSON null can still make them null.
     */
    private String id = "";
    private String name = "";
    @SerializedName("portrait_url")
    private String portraitUrl = "";
    private int level;
    private int version;

    private String address = "";
    private String email = "";
    private String phone = "";
    @SerializedName("full_name")
    private String fullName = "";
    private String vchar_p3 = "";
    private int int_p1;
    private int int_p2;
    /**
     * groupId and groupManagerId have no initial value, so they stay null when the JSON lacks
     * them.
     */
    @SerializedName("group_id")
    private String groupId;
    @SerializedName("member_count")
    private int memberCount;

    @SerializedName("group_manager_id")
    private String groupManagerId;
    /**
     * Kept as a raw int. Callers must interpret its values, since the class does not.
     */
    private int hidden;

    public String getAddress() {
        return address;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns int_p1, which stays 0 when the JSON has no int_p1 key.
     */
    public int getExtra1() {
        return int_p1;
    }

    public int getExtra2() {
        return int_p2;
    }

    public String getExtra3() {
        return vchar_p3;
    }

    public String getFullName() {
        return fullName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupManagerId() {
        return groupManagerId;
    }

    public int getHidden() {
        return hidden;
    }

    public String getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public int getVersion() {
        return version;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExtra1(int int_p1) {
        this.int_p1 = int_p1;
    }

    public void setExtra2(int int_p2) {
        this.int_p2 = int_p2;
    }

    public void setExtra3(String vchar_p3) {
        this.vchar_p3 = vchar_p3;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupManagerId(String groupManagerId) {
        this.groupManagerId = groupManagerId;
    }

    public void setHidden(int hidden) {
        this.hidden = hidden;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
