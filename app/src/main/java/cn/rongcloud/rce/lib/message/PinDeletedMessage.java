/*
 * Carries a pin-deleted notice with an operator uid, a pin uid and a timestamp, registered as
 * RCE:PinDeleted with the STATUS flag. It has the same structure as the confirm message. JSON
 * bytes from the IM library are decoded in the byte[] constructor, and the Parcel constructor and
 * writeToParcel copy the three fields in one shared order.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:PinDeleted", flag = MessageTag.STATUS)
public class PinDeletedMessage extends MessageContent {

    private static final String TAG = "PinDeletedMessage";

    private String operatorUid;
    private String pinUid;
    private long timestamp;

    public static final Creator<PinDeletedMessage> CREATOR = new Creator<PinDeletedMessage>() {
        @Override
        public PinDeletedMessage createFromParcel(Parcel in) {
            return new PinDeletedMessage(in);
        }

        @Override
        public PinDeletedMessage[] newArray(int size) {
            return new PinDeletedMessage[size];
        }
    };

    /**
     * Reads operatorUid, pinUid and timestamp in exactly the order writeToParcel writes them.
     * Adding a field means adding it at the same position on both sides.
     */
    public PinDeletedMessage(Parcel in) {
        setOperatorUid(in.readString());
        setPinUid(in.readString());
        setTimestamp(in.readLong());
    }

    public PinDeletedMessage(byte[] data) {
        String jsonStr = null;

        try {
            // Java guarantees UTF-8 support, so this branch should not run. Decoding replaces
            // malformed byte sequences rather than failing.
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // Only this constructor can throw JSONException here, because the has() and opt reads
            // below do not. A bad payload therefore leaves all three fields at null or 0.
            JSONObject jsonObj = new JSONObject(jsonStr);
            if (jsonObj.has("operatorUid")) {
                setOperatorUid(jsonObj.optString("operatorUid"));
            }
            if (jsonObj.has("pinUid")) {
                setPinUid(jsonObj.optString("pinUid"));
            }
            if (jsonObj.has("timestamp")) {
                setTimestamp(jsonObj.optLong("timestamp"));
            }
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] encode() {
        return null;
    }


    public String getOperatorUid() {
        return operatorUid;
    }

    public String getPinUid() {
        return pinUid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setOperatorUid(String operatorUid) {
        this.operatorUid = operatorUid;
    }

    public void setPinUid(String pinUid) {
        this.pinUid = pinUid;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(getOperatorUid());
        parcel.writeString(getPinUid());
        parcel.writeLong(getTimestamp());
    }
}
