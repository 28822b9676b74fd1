// Stand-in for the call SDK's invitation signal: which call, its media and media-server id, and who is invited.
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
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:VCInvite", flag = MessageTag.NONE)
public class CallInviteMessage extends MessageContent {
    private static final String TAG = "CallInviteMessage";
    private String callId;
    private String mediaId;
    private RongCallCommon.CallMediaType mediaType = RongCallCommon.CallMediaType.AUDIO;
    private List<String> inviteUserIds = new ArrayList<>();

    public CallInviteMessage(String callId, String mediaId, RongCallCommon.CallMediaType mediaType, List<String> inviteUserIds) {
        this.callId = callId;
        this.mediaId = mediaId;
        this.mediaType = mediaType;
        this.inviteUserIds = inviteUserIds;
    }

    public CallInviteMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            callId = json.optString("callId");
            mediaId = json.optString("mediaId");
            mediaType = RongCallCommon.CallMediaType.valueOf(json.optInt("mediaType"));
            JSONArray ids = json.optJSONArray("inviteUserIds");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                inviteUserIds.add(ids.optString(i));
            }
        } catch (JSONException e) {
            RLog.e(TAG, "decode " + e.getMessage());
        }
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

    public List<String> getInviteUserIds() {
        return inviteUserIds;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("callId", callId);
            json.putOpt("mediaId", mediaId);
            json.put("mediaType", mediaType.getValue());
            json.put("inviteUserIds", new JSONArray(inviteUserIds));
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

    public static final Creator<CallInviteMessage> CREATOR = new Creator<CallInviteMessage>() {
        @Override
        public CallInviteMessage createFromParcel(Parcel in) {
            return new CallInviteMessage(in.createByteArray());
        }

        @Override
        public CallInviteMessage[] newArray(int size) {
            return new CallInviteMessage[size];
        }
    };
}
