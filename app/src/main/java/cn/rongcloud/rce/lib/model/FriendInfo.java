/*
 * Holds a friend's profile (id, name, portrait URL, phone, numeric user type, and create and
 * update timestamps) and passes it between Android components as a Parcel. CREATOR rebuilds
 * instances through the Parcel constructor, which reads fields in exactly the order writeToParcel
 * writes them, so the two methods must change together. The user type is kept as an int code and
 * converted to UserType only in its getter and setter.
 */
package cn.rongcloud.rce.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendInfo implements Parcelable {

    private String id;
    private String name;
    private String portrait_url;
    private String tel;
    private int user_type;
    private Long create_dt;
    private Long update_dt;

    public FriendInfo() {
    }

    /**
     * Reads the four strings, then the int type, then the two timestamps through readValue, so a
     * null written by writeValue comes back as null rather than a number.
     */
    public FriendInfo(Parcel in) {
        id = in.readString();
        name = in.readString();
        portrait_url = in.readString();
        tel = in.readString();
        user_type = in.readInt();
        create_dt = (Long) in.readValue(Long.class.getClassLoader());
        update_dt = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final Creator<FriendInfo> CREATOR = new Creator<FriendInfo>() {
        @Override
        public FriendInfo createFromParcel(Parcel in) {
            return new FriendInfo(in);
        }

        @Override
        public FriendInfo[] newArray(int size) {
            return new FriendInfo[size];
        }
    };

    public Long getCreate_dt() {
        return create_dt;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPortraitUrl() {
        return portrait_url;
    }

    public String getTel() {
        return tel;
    }

    public Long getUpdate_dt() {
        return update_dt;
    }

    /**
     * The int code is converted on every call, so the value reflects whatever setUserType or the
     * parcel last stored.
     */
    public UserType getUserType() {
        return UserType.valueOf(user_type);
    }

    public void setCreate_dt(Long create_dt) {
        this.create_dt = create_dt;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portrait_url = portraitUrl;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setUpdate_dt(Long update_dt) {
        this.update_dt = update_dt;
    }

    /**
     * Only the numeric code from getValue() is kept; passing null throws NullPointerException
     * here.
     */
    public void setUserType(UserType userType) {
        this.user_type = userType.getValue();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(portrait_url);
        dest.writeString(tel);
        dest.writeInt(user_type);
        // writeValue tags each value with its type, which lets null timestamps survive the round
        // trip; the constructor must read them with readValue at this same position.
        dest.writeValue(create_dt);
        dest.writeValue(update_dt);
    }
}
