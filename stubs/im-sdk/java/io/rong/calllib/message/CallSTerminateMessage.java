// Stand-in for the call SDK's call summary kept in the chat when a call ends: media, duration and why it ended.
package io.rong.calllib.message;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import io.rong.calllib.RongCallCommon;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:VCSummary", flag = MessageTag.ISPERSISTED)
public class CallSTerminateMessage extends MessageContent {
    private static final String TAG = "CallSTerminateMessage";
    private RongCallCommon.CallMediaType mediaType = RongCallCommon.CallMediaType.AUDIO;
    private long duration;
    private RongCallCommon.CallDisconnectedReason reason;

    public CallSTerminateMessage() {
    }

    public CallSTerminateMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            mediaType = RongCallCommon.CallMediaType.valueOf(json.optInt("mediaType"));
            duration = json.optLong("duration");
            reason = json.has("reason") ? RongCallCommon.CallDisconnectedReason.valueOf(json.optString("reason")) : null;
        } catch (JSONException | IllegalArgumentException e) {
            RLog.e(TAG, "decode " + e.getMessage());
        }
    }

    public static CallSTerminateMessage obtain(RongCallCommon.CallMediaType mediaType, long duration, RongCallCommon.CallDisconnectedReason reason) {
        CallSTerminateMessage message = new CallSTerminateMessage();
        message.mediaType = mediaType;
        message.duration = duration;
        message.reason = reason;
        return message;
    }

    public RongCallCommon.CallMediaType getMediaType() {
        return mediaType;
    }

    public long getDuration() {
        return duration;
    }

    public RongCallCommon.CallDisconnectedReason getReason() {
        return reason;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("mediaType", mediaType.getValue());
            json.put("duration", duration);
            json.putOpt("reason", reason == null ? null : reason.name());
        } catch (JSONException e) {
            RLog.e(TAG, "encode " + e.getMessage());
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(encode());
    }

    public static final Creator<CallSTerminateMessage> CREATOR = new Creator<CallSTerminateMessage>() {
        @Override
        public CallSTerminateMessage createFromParcel(Parcel in) {
            return new CallSTerminateMessage(in.createByteArray());
        }

        @Override
        public CallSTerminateMessage[] newArray(int size) {
            return new CallSTerminateMessage[size];
        }
    };
}
