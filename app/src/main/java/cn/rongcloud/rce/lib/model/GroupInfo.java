/*
 * Gson-mapped record of one group: identity, owner and creator ids, counts, flags, version, notice
 * and an optional member list. Integer codes from the JSON are kept as ints and converted on read
 * to GroupTask enums for mute state, group status and join verification, and to the nested
 * GroupType for the kind of group. The setters take those enums and store their numeric values, so
 * the getters and setters are two views of the same int fields.
 */
package cn.rongcloud.rce.lib.model;

import cn.rongcloud.rce.lib.GroupTask;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GroupInfo {
    @SerializedName("id")
    private String id;
    /**
     * These string defaults come from field initializers, so a key missing from the JSON leaves
     * the field as an empty string instead of null.
     */
    @SerializedName("name")
    private String name = "";
    @SerializedName("portrait_url")
    private String portraitUrl = "";
    @SerializedName("member_count")
    private Integer memberCnt;
    @SerializedName("depart_id")
    private String departId = "";
    @SerializedName("manager_id")
    private String managerId = "";
    @SerializedName("creator_id")
    private String creatorId = "";
    @SerializedName("company_id")
    private String companyId = "";
    @SerializedName("need_join_permit")
    private int joinVerify;
    @SerializedName("is_all_mute")
    private int mute;
    @SerializedName("type")
    private int type;
    @SerializedName("max_count")
    private Integer maxCnt;
    @SerializedName("version")
    private int version;
    @SerializedName("group_status")
    private int groupStatus;

    /**
     * Has no SerializedName, so Gson matches it against a JSON key named "members", and it stays
     * null when that key is absent.
     */
    private List<GroupMemberInfo> members;

    @SerializedName("notice")
    private String notice = "";

    /**
     * Notice timestamp as a primitive long, which is 0 when absent from the JSON.
     */
    @SerializedName("notice_update_dt")
    private long noticeUpdateDt;

    @SerializedName("vchar_p3")
    private String vcharP3;

    public String getCompanyId() {
        return companyId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getDepartId() {
        return departId;
    }

    /**
     * Converted from the stored int on each call, so setGroupMuteStatus and the JSON value are the
     * only sources.
     */
    public GroupTask.GroupMuteStatus getGroupMuteStatus() {
        return GroupTask.GroupMuteStatus.valueOf(mute);
    }

    public GroupTask.GroupStatus getGroupStatus() {
        return GroupTask.GroupStatus.valueOf(groupStatus);
    }

    public String getId() {
        return id;
    }

    public GroupTask.GroupJoinVerify getJoinVerify() {
        return GroupTask.GroupJoinVerify.valueOf(joinVerify);
    }

    public String getManagerId() {
        return managerId;
    }

    public Integer getMaxCnt() {
        return maxCnt;
    }

    public Integer getMemberCnt() {
        return memberCnt;
    }

    public List<GroupMemberInfo> getMembers() {
        return members;
    }

    public String getName() {
        return name;
    }

    public String getNotice() {
        return notice;
    }

    public long getNoticeUpdateDt() {
        return noticeUpdateDt;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    /**
     * Decoded by ordinal through GroupType.valueOf(int), which falls back to CUSTOM for codes it
     * does not know.
     */
    public GroupType getType() {
        return GroupType.valueOf(type);
    }

    public String getVcharP3() {
        return vcharP3;
    }

    public int getVersion() {
        return version;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public void setDepartId(String departId) {
        this.departId = departId;
    }

    public void setGroupMuteStatus(GroupTask.GroupMuteStatus groupMuteStatus) {
        this.mute = groupMuteStatus.getValue();
    }

    public void setGroupStatus(GroupTask.GroupStatus groupStatus) {
        this.groupStatus = groupStatus.getValue();
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setJoinVerify(GroupTask.GroupJoinVerify joinVerify) {
        this.joinVerify = joinVerify.getValue();
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public void setMaxCnt(Integer maxCnt) {
        this.maxCnt = maxCnt;
    }

    public void setMemberCnt(Integer memberCnt) {
        this.memberCnt = memberCnt;
    }

    public void setMembers(List<GroupMemberInfo> members) {
        this.members = members;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public void setNoticeUpdateDt(long noticeUpdateDt) {
        this.noticeUpdateDt = noticeUpdateDt;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    /**
     * Stores the ordinal, so the JSON code for a type depends on the order in which the GroupType
     * constants are declared.
     */
    public void setType(GroupType groupType) {
        this.type = groupType.ordinal();
    }

    public void setVcharP3(String vcharP3) {
        this.vcharP3 = vcharP3;
    }

    /**
     * Constants are identified by ordinal, so CUSTOM is 0, DEPARTMENT is 1 and ALL is 2;
     * reordering them changes how stored codes are read.
     */
    public enum GroupType {
        /**
         * 用户自定义的群组
         */
        CUSTOM,

        /**
         * 部门群组，默认邀请用户为部门中的人
         */
        DEPARTMENT,

        /**
         * 所有用户
         */
        ALL;

        /**
         * Matches the code against each ordinal; for example 1 gives DEPARTMENT, and an unmatched
         * code such as 5 or -1 falls back to CUSTOM instead of null.
         */
        public static GroupType valueOf(int type) {
            for (GroupType item : GroupType.values()) {
                if (type == item.ordinal()) {
                    return item;
                }
            }
            return GroupType.CUSTOM;
        }
    }
}
