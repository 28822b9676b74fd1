/*
 * Carries one friend request (the other user's id, request id, status, message, name, portrait,
 * read state, user type and timestamps) and passes it between Android components as a Parcel.
 * CREATOR rebuilds instances through the Parcel constructor, which must mirror writeToParcel field
 * by field. State and user type are stored as int codes and converted to FriendStatus and UserType
 * in their getters, while read_state is kept and returned as a raw nullable Integer.
 */
package cn.rongcloud.rce.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendRequestInfo implements Parcelable {

    private String uid;
    private String requestId;
    /**
     * Nullable so an unset status can be written and read back; the FriendStatus code set by
     * setState is what lands here.
     */
    private Integer state;
    private String content;
    private String name;
    private String portrait_url;
    /**
     * Returned as is, with no enum conversion, and may be null.
     */
    private Integer read_state;
    private int user_type;
    private Long create_dt;
    private Long update_dt;

    public FriendRequestInfo() {
    }

    /**
     * Fields are read in the same order writeToParcel writes them: uid, requestId, state, content,
     * name, portrait_url, read_state, user_type, create_dt, update_dt. Both sides must change together.
     */
    public FriendRequestInfo(Parcel in) {
        uid = in.readString();
        requestId = in.readString();
        // readValue returns the boxed Integer or null, matching writeValue in writeToParcel.
        state = (Integer) in.readValue(Integer.class.getClassLoader());
        content = in.readString();
        name = in.readString();
        portrait_url = in.readString();
        read_state = (Integer) in.readValue(Integer.class.getClassLoader());
        user_type = in.readInt();
        create_dt = (Long) in.readValue(Long.class.getClassLoader());
        update_dt = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final Creator<FriendRequestInfo> CREATOR = new Creator<FriendRequestInfo>() {
        @Override
        public FriendRequestInfo createFromParcel(Parcel in) {
            return new FriendRequestInfo(in);
        }

        @Override
        public FriendRequestInfo[] newArray(int size) {
            return new FriendRequestInfo[size];
        }
    };

    public String getContent() {
        return content;
    }

    public Long getCreate_dt() {
        return create_dt;
    }

    public String getName() {
        return name;
    }

    public String getPortraitUrl() {
        return portrait_url;
    }

    public Integer getRead_state() {
        return read_state;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * state is unboxed to call getFriendStatus(int), so it must have been set by setState or the
     * parcel first; codes outside 0 to 4, such as 7, give null.
     */
    public FriendStatus getState(){
        return FriendStatus.getFriendStatus(state);
    }

    public String getUid() {
        return uid;
    }

    public Long getUpdate_dt() {
        return update_dt;
    }

    public UserType getUserType(){
        return UserType.valueOf(user_type);
    }

    public void setContent(String context) {
        this.content = context;
    }

    public void setCreate_dt(Long create_dt) {
        this.create_dt = create_dt;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portrait_url = portraitUrl;
    }

    public void setRead_state(Integer read_state) {
        this.read_state = read_state;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Stores only the numeric code, for example ACCEPTED becomes 3; a null argument throws
     * NullPointerException.
     */
    public void setState(FriendStatus state) {
        this.state = state.getValue();
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUpdate_dt(Long update_dt) {
        this.update_dt = update_dt;
    }

    /**
     * Keeps only the int from getValue(), which getUserType turns back into a UserType.
     */
    public void setUserType(UserType type) {
        this.user_type = type.getValue();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(requestId);
        // Nullable Integers and Longs go through writeValue so null is preserved; the constructor
        // reads these same positions with readValue.
        dest.writeValue(state);
        dest.writeString(content);
        dest.writeString(name);
        dest.writeString(portrait_url);
        dest.writeValue(read_state);
        dest.writeInt(user_type);
        dest.writeValue(create_dt);
        dest.writeValue(update_dt);
    }
}
