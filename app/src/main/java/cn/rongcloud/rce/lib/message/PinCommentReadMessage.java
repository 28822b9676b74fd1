/*
 * Carries a pin comment-read notice holding a pin uid and a timestamp, registered under the
 * RCE:PinCommentRead tag with the STATUS flag. The byte[] constructor parses incoming bytes as
 * UTF-8 JSON. The Parcel constructor and writeToParcel move the same two fields between processes
 * in one fixed order.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:PinCommentRead", flag = MessageTag.STATUS)
public class PinCommentReadMessage extends MessageContent {
    private static final String TAG = "PinCommentReadMessage";

    private String pinUid;
    private long timestamp;

    public static final Creator<PinCommentReadMessage> CREATOR = new Creator<PinCommentReadMessage>() {
        @Override
        public PinCommentReadMessage createFromParcel(Parcel in) {
            return new PinCommentReadMessage(in);
        }

        @Override
        public PinCommentReadMessage[] newArray(int size) {
            return new PinCommentReadMessage[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes: the string pinUid, then the long timestamp.
     * Swapping either side would misread the parcel.
     */
    public PinCommentReadMessage(Parcel in) {
        setPinUid(in.readString());
        setTimestamp(in.readLong());
    }

    public PinCommentReadMessage(byte[] data) {
        String jsonStr = null;

        try {
            // UTF-8 is a charset every Java platform must support, so this catch is not expected
            // to run.
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // The has() guard leaves a missing key's field at its default (null uid, timestamp 0)
            // rather than the empty string optString would return.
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


    public String getPinUid() {
        return pinUid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setPinUid(String pinUid) {
        this.pinUid = pinUid;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(getPinUid());
        parcel.writeLong(getTimestamp());
    }
}
