/*
 * Carries one picked contact or conversation between Android components as a Parcelable. Many
 * setters are second names for the same few fields, so differently named values overwrite one
 * another: mobile, phone number and target id share targetId, executive shares muted, checkable
 * shares enabled, and id shares userId. writeToParcel and the Parcel constructor must write and
 * read the same fields in the same order. groupType is not part of that stream, so a copy read
 * back from a parcel has it null.
 */
package cn.rongcloud.rce.ui.group;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.rce.lib.model.GroupInfo;

import io.rong.imlib.model.Conversation;

/**
 * Getters return fields exactly as set. memberCount has no getter, so it is only seen through the
 * parcel.
 */
public class SelectedContactInfo implements Parcelable {
    private String userId;
    private String name;
    private String portrait;
    private String alias;
    private String targetId;
    private String displayName;
    private boolean muted;
    private String groupName;
    private int memberCount;
    private Conversation.ConversationType conversationType;
    private GroupInfo.GroupType groupType;
    private String tel;

    // enabled默认为true
    private boolean enabled = true;

    /**
     * The Creator is declared raw, so the overridden createFromParcel and newArray return Object
     * and Object[] and hand off to the typed helpers. Android finds this field by its exact name
     * CREATOR.
     */
    public static final Parcelable.Creator<SelectedContactInfo> CREATOR = new Creator() {
        public SelectedContactInfo createFromParcelTyped(Parcel in) {
            return new SelectedContactInfo(in);
        }

        public SelectedContactInfo[] newArrayTyped(int size) {
            return new SelectedContactInfo[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return createFromParcelTyped(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newArrayTyped(size);
        }
    };

    /**
     * Starts with enabled true, matching the field initializer; every other field keeps its Java
     * default (null, false or 0) until a setter runs.
     */
    public SelectedContactInfo() {
        enabled = true;
    }

    /**
     * The read order must match writeToParcel field for field: userId, name, portrait, alias,
     * groupName, enabled, memberCount, conversationType, targetId, displayName, muted, tel. Moving one
     * read shifts every later field.
     */
    protected SelectedContactInfo(Parcel in) {
        userId = in.readString();
        name = in.readString();
        portrait = in.readString();
        alias = in.readString();
        groupName = in.readString();
        // Booleans travel as one byte: writeToParcel puts 1 or 0, and any nonzero byte reads back
        // as true.
        enabled = in.readByte() != 0;
        memberCount = in.readInt();
        // The conversation type travels as its integer value and is rebuilt from it through
        // setValue.
        conversationType = Conversation.ConversationType.setValue(in.readInt());
        targetId = in.readString();
        displayName = in.readString();
        muted = in.readByte() != 0;
        tel = in.readString();
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public void setGroupType(GroupInfo.GroupType groupType) {
        this.groupType = groupType;
    }

    public void setConversationType(Conversation.ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public String getUserId() {
        return userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public GroupInfo.GroupType getGroupType() {
        return groupType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isMuted() {
        return muted;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The selection screens keep a contact's department path in alias, its department name in
     * groupName, its mobile number in targetId and its executive flag in muted (see
     * SelectContactAdapter); these name those fields as the callers do.
     */
    public void setDepartPath(String departPath) {
        this.alias = departPath;
    }

    public void setDepartmentName(String departmentName) {
        this.groupName = departmentName;
    }

    public void setDepartName(String departName) {
        this.groupName = departName;
    }

    /**
     * Mobile shares targetId with setPhoneNumber and setTargetId, so the last call wins:
     * setTargetId("g1") followed by setMobile("m1") makes getTargetId return "m1".
     */
    public void setMobile(String mobile) {
        this.targetId = mobile;
    }

    public String getMobile() {
        return targetId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.targetId = phoneNumber;
    }

    public String getPhoneNumber() {
        return targetId;
    }

    /** The forward screens carry a contact's telephone along with its mobile. */
    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getTel() {
        return tel;
    }

    /**
     * Executive shares the muted field, so setExecutive(true) also makes isMuted() return true.
     */
    public void setExecutive(boolean executive) {
        this.muted = executive;
    }

    public void setId(String id) {
        this.userId = id;
    }

    public String getId() {
        return userId;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portrait = portraitUrl;
    }

    public String getPortraitUrl() {
        return portrait;
    }

    /**
     * Checkable is the enabled flag under another name; both start true.
     */
    public void setCheckable(boolean checkable) {
        this.enabled = checkable;
    }

    public boolean isCheckable() {
        return enabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeString(portrait);
        dest.writeString(alias);
        dest.writeString(groupName);
        dest.writeByte(enabled ? (byte) 1 : (byte) 0);
        dest.writeInt(memberCount);
        // conversationType is dereferenced here, so it must be set before the object is parceled.
        dest.writeInt(conversationType.getValue());
        dest.writeString(targetId);
        dest.writeString(displayName);
        dest.writeByte(muted ? (byte) 1 : (byte) 0);
        dest.writeString(tel);
    }
}
