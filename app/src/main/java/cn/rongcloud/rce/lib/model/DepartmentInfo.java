/*
 * Holds one department record from JSON: identity, hierarchy links (parent_id, depart_path,
 * company_id), manager, counts, timestamps, ordering and a state code. Getters and setters only
 * pass values through. The public constants give names to the state codes.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

public class DepartmentInfo {
    /**
     * Named state codes 0, 1 and 2, to compare against getState(). The class has no code that
     * enforces them.
     */
    public static final int SATE_DELETED = 2;
    public static final int STATE_INACTIVE = 1;
    public static final int STATE_NORMAL = 0;
    /**
     * createDt and updateDt are raw long values that come straight from create_dt and update_dt,
     * with no conversion.
     */
    @SerializedName("create_dt")
    private long createDt;
    /**
     * id has no initial value, so unlike name, parentId and the other string fields it is null
     * when the JSON omits it.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("member_count")
    private int memberCount;
    @SerializedName("update_dt")
    private long updateDt;
    private int version;
    /**
     * state defaults to 0, which equals STATE_NORMAL, so a record without a state key reads as
     * normal.
     */
    private int state;
    /**
     * The extra fields use their own names as JSON keys and are read through getExtra1, getExtra2
     * and getExtra3. vchar_p3 stays null if absent.
     */
    private String vchar_p3;
    private int int_p1;
    private int int_p2;
    private int order;
    /**
     * These string fields start as "" so an absent key gives an empty string.
     */
    @SerializedName("name")
    private String name = "";
    @SerializedName("parent_id")
    private String parentId = "";
    @SerializedName("portrait_url")
    private String portraitUrl = "";
    @SerializedName("full_name")
    private String fullName = "";
    @SerializedName("depart_path")
    private String departPath = "";
    @SerializedName("manager_id")
    private String managerId = "";
    @SerializedName("company_id")
    private String companyId = "";

    public String getCompanyId() {
        return companyId;
    }

    public long getCreateDt() {
        return createDt;
    }

    public String getDepartPath() {
        return departPath;
    }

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

    public String getId() {
        return id;
    }

    public String getManagerId() {
        return managerId;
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

    public int getState() {
        return state;
    }

    public long getUpdateDt() {
        return updateDt;
    }

    public int getVersion() {
        return version;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setCreateDt(long createDt) {
        this.createDt = createDt;
    }

    public void setDepartPath(String departPath) {
        this.departPath = departPath;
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

    public void setId(String id) {
        this.id = id;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public void setUpdateDt(long updateDt) {
        this.updateDt = updateDt;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
