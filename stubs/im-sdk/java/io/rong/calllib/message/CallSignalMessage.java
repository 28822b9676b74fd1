// Stand-in for the call SDK's signalling between the parties of a call: invite, accept or hang up, with the call's id and media;
// an invitation also names the call's conversation (its type and target, as the caller's session holds them).
package io.rong.calllib.message;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.rong.calllib.RongCallCommon;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:VCSignal", flag = MessageTag.NONE)
public class CallSignalMessage extends MessageContent {
    public static final String INVITE = "invite";
    public static final String ACCEPT = "accept";
    public static final String HANGUP = "hangup";
    private static final String TAG = "CallSignalMessage";
    private String kind;
    private String callId;
    private String mediaId;
    private RongCallCommon.CallMediaType mediaType = RongCallCommon.CallMediaType.AUDIO;
    private String reason;
    private List<String> userIds = new ArrayList<>();
    private Conversation.ConversationType conversationType;
    private String targetId;

    public CallSignalMessage(String kind, String callId, String mediaId, RongCallCommon.CallMediaType mediaType, List<String> userIds,
                             RongCallCommon.CallDisconnectedReason reason) {
        this(kind, callId, mediaId, mediaType, userIds, reason, null, null);
    }

    public CallSignalMessage(String kind, String callId, String mediaId, RongCallCommon.CallMediaType mediaType, List<String> userIds,
                             RongCallCommon.CallDisconnectedReason reason, Conversation.ConversationType conversationType, String targetId) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.kind = kind;
        this.callId = callId;
        this.mediaId = mediaId;
        this.mediaType = mediaType;
        this.userIds = userIds;
        this.reason = reason == null ? null : reason.name();
    }

    public CallSignalMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            kind = json.optString("kind");
            callId = json.optString("callId");
            mediaId = json.has("mediaId") ? json.optString("mediaId") : null;
            mediaType = RongCallCommon.CallMediaType.valueOf(json.optInt("mediaType"));
            reason = json.has("reason") ? json.optString("reason") : null;
            conversationType = json.has("conversationType") ? Conversation.ConversationType.setValue(json.optInt("conversationType")) : null;
            targetId = json.has("targetId") ? json.optString("targetId") : null;
            JSONArray ids = json.optJSONArray("userIds");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                userIds.add(ids.optString(i));
            }
        } catch (JSONException e) {
            RLog.e(TAG, "decode " + e.getMessage());
        }
    }

    public String getKind() {
        return kind;
    }

    public String getCallId() {
        return callId;
    }

    public String getMediaId() {
        return mediaId;
    }

    public RongCallCommon.CallMediaType getMediaType() {
        return mediaType;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public RongCallCommon.CallDisconnectedReason getReason() {
        try {
            return reason == null ? null : RongCallCommon.CallDisconnectedReason.valueOf(reason);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The call's conversation as the caller holds it, or null when the signal names none. */
    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("kind", kind);
            json.put("callId", callId);
            json.putOpt("mediaId", mediaId);
            json.put("mediaType", mediaType.getValue());
            json.putOpt("reason", reason);
            json.putOpt("conversationType", conversationType == null ? null : conversationType.getValue());
            json.putOpt("targetId", targetId);
            json.put("userIds", new JSONArray(userIds));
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

    public static final Creator<CallSignalMessage> CREATOR = new Creator<CallSignalMessage>() {
        @Override
        public CallSignalMessage createFromParcel(Parcel in) {
            return new CallSignalMessage(in.createByteArray());
        }

        @Override
        public CallSignalMessage[] newArray(int size) {
            return new CallSignalMessage[size];
        }
    };
}
