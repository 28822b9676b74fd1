/*
 * Represents one entry in a department listing, which may be a staff member, a department or a
 * company. Its kind is kept as an int and turned into a MemberType on read. The other fields are
 * plain values parsed from JSON, with a few keys mapped by @SerializedName.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

public class DepartmentMemberInfo {
    @SerializedName("parent_id")
    private String parentId = "";
    private String id;
    private String name = "";
    private String alias = "";
    @SerializedName("portrait_url")
    private String portraitUrl = "";
    /**
     * Raw kind code. getType and setType convert between it and MemberType.
     */
    private int type;
    private int order;
    private boolean isExecutive;
    private int executiveCount;
    private String departmentName;
    @SerializedName("member_count")
    private int memberCount;
    @SerializedName("create_dt")
    private long createDate;
    @SerializedName("update_dt")
    private long updateDate;

    public String getAlias() {
        return alias;
    }

    public long getCreateDate() {
        return createDate;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public int getExecutiveCount() {
        return executiveCount;
    }

    public String getId() {
        return id;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public String getParentId() {
        return parentId;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    /**
     * Uses the int as an index into values(). This works because each constant's value equals its
     * position: 1 gives TYPE_DEPARTMENT. A code below 0 or above 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public MemberType getType() {
        return MemberType.values()[type];
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public boolean isExecutive() {
        return isExecutive;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public void setExecutive(boolean isExecutive) {
        this.isExecutive = isExecutive;
    }

    public void setExecutiveCount(int executiveCount) {
        this.executiveCount = executiveCount;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    /**
     * Stores type.getValue(), which getType reads back as the same constant. Passing null throws
     * NullPointerException.
     */
    public void setType(MemberType type) {
        this.type = type.getValue();
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * The declared values 0, 1 and 2 must stay equal to the declaration order, because getType
     * indexes values() with the stored code.
     */
    public enum MemberType {
        TYPE_STAFF(0),
        TYPE_DEPARTMENT(1),
        TYPE_COMPANY(2);

        MemberType(int i) {
            value = i;
        }

        int value;

        public int getValue() {
            return value;
        }
    }
}
