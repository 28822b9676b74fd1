/*
 * Describes one change record for department membership: which member, of what type and state,
 * under which parent, of what type, with timestamps and order. The enum codes are kept as raw
 * ints, exactly as parsed or set, and each typed getter converts its code through a lookup on the
 * matching enum.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

public class DiffDepartmentMember {

    public enum MemberType {
        STAFF(0),
        DEPARTMENT(1),
        COMPANY(2);

        MemberType(int i) {
            value = i;
        }

        /**
         * Scans every constant for a matching value. Any code with no match, such as 7 or -1,
         * falls back to STAFF instead of failing.
         */
        public static MemberType getMembertype(int i) {
            for (MemberType type : MemberType.values()) {
                if (i == type.getValue()) {
                    return type;
                }
            }
            return STAFF;
        }

        int value;

        public int getValue() {
            return value;
        }
    }

    public enum ParentType {
        STAFF(0),
        DEPARTMENT(1),
        COMPANY(2);

        ParentType(int i) {
            value = i;
        }

        /**
         * Works the same way as getMembertype. For example, 2 gives COMPANY and an unknown code
         * gives STAFF.
         */
        public static ParentType getParentType(int i) {
            for (ParentType type : ParentType.values()) {
                if (i == type.getValue()) {
                    return type;
                }
            }
            return STAFF;
        }

        int value;

        public int getValue() {
            return value;
        }
    }

    public enum MemberState {
        NORMAL(0),
        FORBIDDEN(1),
        DELETED(2);

        MemberState(int i) {
            value = i;
        }

        /**
         * An unmatched code falls back to NORMAL. For example, member_state 5 reads as NORMAL and
         * 2 reads as DELETED.
         */
        public static MemberState getMemberState(int i) {
            for (MemberState state : MemberState.values()) {
                if (i == state.getValue()) {
                    return state;
                }
            }
            return NORMAL;
        }

        int value;

        public int getValue() {
            return value;
        }
    }

    /**
     * alias and memberUid have no JSON mapping and no initial value, so they are null when the
     * JSON omits them.
     */
    private String alias;
    @SerializedName("create_dt")
    private long createDt;
    @SerializedName("member_state")
    private int memberState;
    @SerializedName("member_type")
    private int memberType;
    @SerializedName("member_uid")
    private String memberUid;
    private int order;
    @SerializedName("parent_type")
    private int parentType;
    @SerializedName("parent_uid")
    private String parentUid;
    @SerializedName("update_dt")
    private long updateDt;

    public String getAlias() {
        return alias;
    }

    public long getCreateDt() {
        return createDt;
    }

    /**
     * Converted on every call, so an unknown stored code still yields a valid constant.
     */
    public MemberState getMemberState() {
        return MemberState.getMemberState(memberState);
    }

    public MemberType getMemberType() {
        return MemberType.getMembertype(memberType);
    }

    public String getMemberUid() {
        return memberUid;
    }

    public int getOrder() {
        return order;
    }

    public ParentType getParentType() {
        return ParentType.getParentType(parentType);
    }

    public String getParentUid() {
        return parentUid;
    }

    public long getUpdateDt() {
        return updateDt;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setCreateDt(long createDt) {
        this.createDt = createDt;
    }

    /**
     * The int setters store any value without checking it. Only the getters map codes to
     * constants.
     */
    public void setMemberState(int memberState) {
        this.memberState = memberState;
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public void setMemberUid(String memberUid) {
        this.memberUid = memberUid;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setParentType(int parentType) {
        this.parentType = parentType;
    }

    public void setParentUid(String parentUid) {
        this.parentUid = parentUid;
    }

    public void setUpdateDt(long updateDt) {
        this.updateDt = updateDt;
    }
}
