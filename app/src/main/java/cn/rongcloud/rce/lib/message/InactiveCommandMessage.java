/*
 * Receives a server notice that a conversation is inactive, carrying a user id and a reason. It is
 * decoded from a JSON payload or restored from an Android Parcel. The Parcel constructor and
 * writeToParcel both use the order userId, then reason.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务端会话未激活消息
 */
@MessageTag(value = "RCE:InactiveCmd", flag = 16)
public class InactiveCommandMessage extends MessageContent {

    private String userId;
    private String reason; //未激活的原因


    public static final Creator<InactiveCommandMessage> CREATOR = new Creator<InactiveCommandMessage>() {
        @Override
        public InactiveCommandMessage createFromParcel(Parcel source) {
            return new InactiveCommandMessage(source);
        }

        @Override
        public InactiveCommandMessage[] newArray(int size) {
            return new InactiveCommandMessage[size];
        }
    };

    /**
     * Must read in the order writeToParcel writes: userId, then reason.
     */
    protected InactiveCommandMessage(Parcel in) {
        userId = in.readString();
        reason = in.readString();
    }

    public InactiveCommandMessage(byte[] data){
        String jsonStr = new String(data);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // A missing key becomes an empty string through optString, while malformed JSON leaves
            // both fields null.
            userId = jsonObject.optString("userId");
            reason = jsonObject.optString("reason");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getUserId(){
        return userId;
    }

    public String getReason(){
        return reason;
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(reason);
    }
}
