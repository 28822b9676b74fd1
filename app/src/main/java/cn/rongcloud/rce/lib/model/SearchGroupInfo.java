/*
 * Describes one group found by a search: its name, portrait, id, member count, type and matching
 * members. It also records where the match fell in the group name, and in the first matching
 * member's name and alias. Each match position is an int pair that starts at -1 and keeps that
 * value until its setter runs, so -1 means no position was recorded. equals and hashCode use only
 * id, so two results for the same group compare equal, for example when duplicates are collapsed
 * in a HashSet.
 */
package cn.rongcloud.rce.lib.model;

import java.util.List;

public class SearchGroupInfo {
    private String groupName;
    /**
     * Three start/end pairs follow, one each for the group name, the first matching member's name,
     * and that member's alias. Start and end are set by separate setters and stored exactly as
     * given.
     */
    private int groupNameMatchStart = -1;
    private int groupNameMatchEnd = -1;
    private String groupPortraitUrl;
    private String firstMatchMemberName;
    private int firstMatchMemberNameMatchStart = -1;
    private int firstMatchMemberNameMatchEnd = -1;
    private String firstMatchMemberAlias;
    private int firstMatchMemberAliasMatchStart = -1;
    private int firstMatchMemberAliasMatchEnd = -1;
    private String id;
    private int memberCnt;
    private int type;
    /**
     * Held as passed in. Each entry is a SearchStaffInfo result carrying its own match positions.
     */
    private List<SearchStaffInfo> matchMemberList;

    /**
     * Compares only id. Using getClass rather than instanceof means an instance of a subclass
     * never equals a SearchGroupInfo. id must be non-null on this object, because id.equals is
     * called on it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SearchGroupInfo that = (SearchGroupInfo) o;

        return id.equals(that.id);

    }

    public String getFirstMatchMemberAlias() {
        return firstMatchMemberAlias;
    }

    public int getFirstMatchMemberAliasMatchEnd() {
        return firstMatchMemberAliasMatchEnd;
    }

    public int getFirstMatchMemberAliasMatchStart() {
        return firstMatchMemberAliasMatchStart;
    }

    public String getFirstMatchMemberName() {
        return firstMatchMemberName;
    }

    public int getFirstMatchMemberNameMatchEnd() {
        return firstMatchMemberNameMatchEnd;
    }

    public int getFirstMatchMemberNameMatchStart() {
        return firstMatchMemberNameMatchStart;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getGroupNameMatchEnd() {
        return groupNameMatchEnd;
    }

    public int getGroupNameMatchStart() {
        return groupNameMatchStart;
    }

    public String getGroupPortraitUrl() {
        return groupPortraitUrl;
    }

    public String getId() {
        return id;
    }

    public List<SearchStaffInfo> getMatchMemberList() {
        return matchMemberList;
    }

    public int getMemberCnt() {
        return memberCnt;
    }

    public int getType() {
        return type;
    }

    /**
     * Consistent with equals: equal ids give equal hash codes. Like equals, it needs id to be set.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public void setFirstMatchMemberAlias(String firstMatchMemberAlias) {
        this.firstMatchMemberAlias = firstMatchMemberAlias;
    }

    public void setFirstMatchMemberAliasMatchEnd(int firstMatchMemberAliasMatchEnd) {
        this.firstMatchMemberAliasMatchEnd = firstMatchMemberAliasMatchEnd;
    }

    public void setFirstMatchMemberAliasMatchStart(int firstMatchMemberAliasMatchStart) {
        this.firstMatchMemberAliasMatchStart = firstMatchMemberAliasMatchStart;
    }

    public void setFirstMatchMemberName(String firstMatchMemberName) {
        this.firstMatchMemberName = firstMatchMemberName;
    }

    public void setFirstMatchMemberNameMatchEnd(int firstMatchMemberNameMatchEnd) {
        this.firstMatchMemberNameMatchEnd = firstMatchMemberNameMatchEnd;
    }

    public void setFirstMatchMemberNameMatchStart(int firstMatchMemberNameMatchStart) {
        this.firstMatchMemberNameMatchStart = firstMatchMemberNameMatchStart;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupNameMatchEnd(int groupNameMatchEnd) {
        this.groupNameMatchEnd = groupNameMatchEnd;
    }

    public void setGroupNameMatchStart(int groupNameMatchStart) {
        this.groupNameMatchStart = groupNameMatchStart;
    }

    public void setGroupPortraitUrl(String groupPortraitUrl) {
        this.groupPortraitUrl = groupPortraitUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMatchMemberList(List<SearchStaffInfo> matchMemberList) {
        this.matchMemberList = matchMemberList;
    }

    public void setMemberCnt(int memberCnt) {
        this.memberCnt = memberCnt;
    }

    public void setType(int type) {
        this.type = type;
    }
}
