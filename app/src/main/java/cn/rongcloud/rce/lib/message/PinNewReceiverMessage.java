/*
 * Carries a pin uid, a timestamp and a list of receiver uids, registered as RCE:PinNewReciver with
 * the NONE flag. The byte[] constructor fills these from UTF-8 JSON, including the receivers
 * array. The private Parcel constructor is reached through CREATOR. It and writeToParcel exchange
 * the fields in the order uid, timestamp, list.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:PinNewReciver", flag = MessageTag.NONE)
public class PinNewReceiverMessage extends MessageContent {

    private static final String TAG = "PinNewReceiverMessage";

    private String pinUid;
    /**
     * Initialised at declaration so both constructors fill this one existing list instead of
     * replacing it. Nothing ever assigns it, so it is never null.
     */
    private List<String> receivers = new ArrayList<>();
    private long timestamp;

    public static final Creator<PinNewReceiverMessage> CREATOR = new Creator<PinNewReceiverMessage>() {
        @Override
        public PinNewReceiverMessage createFromParcel(Parcel in) {
            return new PinNewReceiverMessage(in);
        }

        @Override
        public PinNewReceiverMessage[] newArray(int size) {
            return new PinNewReceiverMessage[size];
        }
    };

    private PinNewReceiverMessage(Parcel in) {
        setPinUid(in.readString());
        setTimestamp(in.readLong());
        // Fills the existing receivers list in place. The list is read last because writeToParcel
        // writes it last.
        in.readStringList(receivers);
    }

    public PinNewReceiverMessage(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            if (jsonObj.has("pinUid")) {
                setPinUid(jsonObj.optString("pinUid"));
            }
            if (jsonObj.has("timestamp")) {
                setTimestamp(jsonObj.optLong("timestamp"));
            }

            if (jsonObj.has("receivers")) {
                receivers.clear();
                // getJSONArray throws if the value is not an array. The catch then leaves
                // receivers empty, while pinUid and timestamp, read earlier, keep their values.
                JSONArray receiverJsonArray = jsonObj.getJSONArray("receivers");
                if (receiverJsonArray != null && receiverJsonArray.length() > 0) {
                    for (int i = 0; i < receiverJsonArray.length(); i++) {
                        // optString coerces each element to a string, so a JSON array of numbers
                        // still yields string uids. An empty array leaves the list empty.
                        String uid = receiverJsonArray.optString(i);
                        receivers.add(uid);
                    }
                }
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
        parcel.writeStringList(receivers);
    }
}
