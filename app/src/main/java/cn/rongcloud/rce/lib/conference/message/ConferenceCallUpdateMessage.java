/*
 * Describes a change in the whole call's status: callId, initiator, call status, end reason and
 * optional lists of participant IDs and phone numbers. It is decoded from UTF-8 JSON bytes, where
 * the call status is read from the "type" key, and it is moved between processes through a Parcel
 * whose write and read order must match. The two lists stay null when their keys are absent, so
 * null means absent while an empty list means present but empty.
 */
package cn.rongcloud.rce.lib.conference.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.rce.lib.conference.model.ConferenceCallEndReason;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallStatus;
import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会议呼叫状态更新
 */
@MessageTag(value = "RCE:CnfStatus", flag = 0)
public class ConferenceCallUpdateMessage extends MessageContent {

    private String callId;
    private String initiator;
    private ConferenceCallStatus status;
    /**
     * This default stays when the JSON has no endReason key.
     */
    private ConferenceCallEndReason endReason = ConferenceCallEndReason.INITIATOR_STOP;
    private List<String> participantIds;
    private List<String> participantNumbers;

    public ConferenceCallUpdateMessage() {}

    public ConferenceCallUpdateMessage(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        try {
            JSONObject object = new JSONObject(jsonStr);
            callId = object.optString("callId");
            // The call status comes from "type", not "status"; a missing key gives optInt's 0.
            status = ConferenceCallStatus.valueOf(object.optInt("type"));
            if (object.has("initiator")) initiator = object.optString("initiator");
            if (object.has("endReason")) endReason = ConferenceCallEndReason.valueOf(object.optInt("endReason"));
            // Each element is cast to String, so the array must hold strings; a JSON failure
            // partway leaves the fields parsed so far and is only logged.
            if (object.has("participantIds")) {
                participantIds = new ArrayList<>();
                JSONArray jsonArray = object.getJSONArray("participantIds");
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++){
                        participantIds.add((String) jsonArray.get(i));
                    }
                }
            }
            if (object.has("participantNumbers")) {
                participantNumbers = new ArrayList<>();
                JSONArray jsonArray = object.getJSONArray("participantNumbers");
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++){
                        participantNumbers.add((String) jsonArray.get(i));
                    }
                }
            }
        } catch (JSONException e) {
            RceLog.e("ConferenceCallUpdateMessage", "JSONException " + e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order callId, initiator, status, endReason, IDs, numbers must match the Parcel
     * constructor; status and endReason must be non-null for getValue, while null lists are
     * written as null and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callId);
        dest.writeString(initiator);
        dest.writeInt(status.getValue());
        dest.writeInt(endReason.getValue());
        dest.writeList(participantIds);
        dest.writeList(participantNumbers);
    }

    protected ConferenceCallUpdateMessage(Parcel in) {
        callId = in.readString();
        initiator = in.readString();
        status = ConferenceCallStatus.valueOf(in.readInt());
        endReason = ConferenceCallEndReason.valueOf(in.readInt());
        // The lists are read with the String class loader and come back as ArrayList instances.
        participantIds = in.readArrayList(String.class.getClassLoader());
        participantNumbers = in.readArrayList(String.class.getClassLoader());
    }

    public static final Parcelable.Creator<ConferenceCallUpdateMessage> CREATOR = new Parcelable.Creator<ConferenceCallUpdateMessage>() {
        @Override
        public ConferenceCallUpdateMessage createFromParcel(Parcel source) {
            return new ConferenceCallUpdateMessage(source);
        }

        @Override
        public ConferenceCallUpdateMessage[] newArray(int size) {
            return new ConferenceCallUpdateMessage[size];
        }
    };

    public String getCallId() {
        return this.callId;
    }

    public ConferenceCallEndReason getEndReason() {
        return this.endReason;
    }

    public String getInitiator() {
        return this.initiator;
    }

    public List<String> getParticipantIds() {
        return this.participantIds;
    }

    public List<String> getParticipantNumbers() {
        return this.participantNumbers;
    }

    public ConferenceCallStatus getStatus() {
        return this.status;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setEndReason(ConferenceCallEndReason endReason) {
        this.endReason = endReason;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    public void setParticipantIds(List<String> participantIds) {
        this.participantIds = participantIds;
    }

    public void setParticipantNumbers(List<String> participantNumbers) {
        this.participantNumbers = participantNumbers;
    }

    public void setStatus(ConferenceCallStatus status) {
        this.status = status;
    }
}
