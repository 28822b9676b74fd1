/*
 * Describes one conference participant (user id, phone number, status code, internal or external
 * kind and a time value), filled by Gson from JSON or passed through Android Parcels. The status
 * is kept as its integer code and converted to and from ConferenceCallParticipantStatus at the
 * accessors, while the kind follows from whether a user id is present.
 */
package cn.rongcloud.rce.lib.conference.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.conference.ConferenceCallParticipantType;

import com.google.gson.annotations.SerializedName;

public class ConferenceCallParticipantStatusInfo implements Parcelable {
    public static final Creator<ConferenceCallParticipantStatusInfo> CREATOR =
            new Creator<ConferenceCallParticipantStatusInfo>() {
                @Override
                public ConferenceCallParticipantStatusInfo createFromParcel(Parcel in) {
                    return new ConferenceCallParticipantStatusInfo(in);
                }

                @Override
                public ConferenceCallParticipantStatusInfo[] newArray(int size) {
                    return new ConferenceCallParticipantStatusInfo[size];
                }
            };

    @SerializedName("user_id")
    private String userId;

    private String number;

    /**
     * Raw integer code as sent in JSON; getStatus turns codes the enum lacks into NONE.
     */
    private int status;
    /**
     * Starts as INTERNAL even when Gson fills no user id; getType corrects that when it is read.
     */
    private ConferenceCallParticipantType type = ConferenceCallParticipantType.INTERNAL;

    private long time;

    public ConferenceCallParticipantStatusInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: two strings, status int, type int, time
     * long; changing one side alone misaligns every later field.
     */
    public ConferenceCallParticipantStatusInfo(Parcel in) {
        this.userId = in.readString();
        this.number = in.readString();
        this.status = in.readInt();
        this.type = ConferenceCallParticipantType.valueOf(in.readInt());
        this.time = in.readLong();
    }

    /**
     * status must be non-null because its code is read at once; the same holds for setStatus.
     */
    public ConferenceCallParticipantStatusInfo(String userId, ConferenceCallParticipantStatus status) {
        this.userId = userId;
        this.type = ConferenceCallParticipantType.INTERNAL;
        this.status = status.getValue();
    }

    public ConferenceCallParticipantStatusInfo(String userId, String number, ConferenceCallParticipantStatus status) {
        this.userId = userId;
        this.number = number;
        // An empty or null user id makes the participant external, so (null, number, DIALING)
        // gives EXTERNAL.
        this.type = (TextUtils.isEmpty(userId) ? ConferenceCallParticipantType.EXTERNAL : ConferenceCallParticipantType.INTERNAL);
        this.status = status.getValue();
    }

    public ConferenceCallParticipantStatusInfo(String userId, String number, ConferenceCallParticipantStatus status, long time) {
        this(userId, number, status);
        this.time = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getMobileNumber() {
        return number;
    }

    public ConferenceCallParticipantStatus getStatus() {
        return ConferenceCallParticipantStatus.valueOf(status);
    }

    public long getTime() {
        return time;
    }

    public ConferenceCallParticipantType getType() {
        // A null type, or INTERNAL with no user id, is recomputed from userId and stored; EXTERNAL
        // with a user id is left as set.
        if (type == null || (type.equals(ConferenceCallParticipantType.INTERNAL) && TextUtils.isEmpty(userId))) {
            type = TextUtils.isEmpty(userId) ? ConferenceCallParticipantType.EXTERNAL : ConferenceCallParticipantType.INTERNAL;
        }
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public void setMobileNumber(String number) {
        this.number = number;
    }

    public void setStatus(ConferenceCallParticipantStatus status) {
        this.status = status.getValue();
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(ConferenceCallParticipantType type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(this.userId);
        parcel.writeString(this.number);
        parcel.writeInt(this.status);
        // Reads the field directly rather than through getType, so type must be non-null when
        // parcelling.
        parcel.writeInt(type.getValue());
        parcel.writeLong(time);
    }
}
