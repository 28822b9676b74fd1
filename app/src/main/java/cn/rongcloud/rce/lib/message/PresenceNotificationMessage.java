/*
 * Carries a presence notice with a numeric type, a target id, a title, a status value and an
 * update time, registered as RCE:PresNtf with the STATUS flag. The byte[] constructor reads every
 * field from UTF-8 JSON without presence checks. The Parcel constructor and writeToParcel copy the
 * five fields in matching order.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:PresNtf", flag = MessageTag.STATUS)
public class PresenceNotificationMessage extends MessageContent {
    private int type;
    private String targetId;
    private String title;
    private String value;   //在线状态所对应的值
    private long updateDt;

    /**
     * The read order int, string, string, string, long must equal the write order in
     * writeToParcel. Otherwise the three adjacent strings would swap silently.
     */
    protected PresenceNotificationMessage(Parcel in) {
        type = in.readInt();
        targetId = in.readString();
        title = in.readString();
        value = in.readString();
        updateDt = in.readLong();
    }

    public PresenceNotificationMessage(byte[] data) {
        try {
            String jsonStr = new String(data, "UTF-8");
            JSONObject jsonObject = new JSONObject(jsonStr);

            // The opt getters fill defaults for absent keys, so a payload without type gives 0 and
            // one without targetId gives an empty string, not null.
            type = jsonObject.optInt("type");
            targetId = jsonObject.optString("targetId");
            title = jsonObject.optString("title");
            value = jsonObject.optString("value");
            updateDt = jsonObject.optLong("updateDt");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    public String getTargetId() {
        return targetId;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public long getUpdateDt() {
        return updateDt;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(type);
        parcel.writeString(targetId);
        parcel.writeString(title);
        parcel.writeString(value);
        parcel.writeLong(updateDt);
    }

    public static final Creator<PresenceNotificationMessage> CREATOR = new Creator<PresenceNotificationMessage>() {
        @Override
        public PresenceNotificationMessage createFromParcel(Parcel in) {
            return new PresenceNotificationMessage(in);
        }

        @Override
        public PresenceNotificationMessage[] newArray(int size) {
            return new PresenceNotificationMessage[size];
        }
    };

}
