/*
 * Carries one participant's status change in a call, identified by callId and either a user ID or
 * a phone number, with the status held as an integer on the wire. It is built from UTF-8 JSON
 * bytes and moved between processes through a Parcel, whose write and read orders must match.
 */
package cn.rongcloud.rce.lib.conference.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.rce.lib.conference.model.ConferenceCallParticipantStatus;
import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 参与者信息更新消息
 */
@MessageTag(value = "RCE:CnfPartStatus", flag = 0)
public class ConferenceCallParticipantUpdateMessage extends MessageContent {

    private String callId;
    private ConferenceCallParticipantStatus status;
    private String participantId;
    private String participantNumber;

    public ConferenceCallParticipantUpdateMessage() {}

    /**
     * Missing keys get optString's "" for callId and optInt's 0 for the status value passed to
     * valueOf; parse errors are logged and the constructor returns normally with whatever fields
     * were set.
     */
    public ConferenceCallParticipantUpdateMessage(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        try {
            JSONObject object = new JSONObject(jsonStr);
            callId = object.optString("callId");
            status = ConferenceCallParticipantStatus.valueOf(object.optInt("status"));
            // The has checks leave the IDs null when absent instead of "", so an absent
            // participantNumber makes ConferenceCallSession.updateParticipantStatus take the user
            // ID path.
            if (object.has("participantId")) participantId = object.optString("participantId");
            if (object.has("participantNumber")) participantNumber = object.optString("participantNumber");
        } catch (JSONException e) {
            RceLog.e("ConferenceCallParticipantUpdateMessage", "JSONException " + e.getMessage());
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
     * Order is callId, status value, participantId, participantNumber, and must match the Parcel
     * constructor; status must be non-null for getValue.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callId);
        dest.writeInt(status.getValue());
        dest.writeString(participantId);
        dest.writeString(participantNumber);
    }

    protected ConferenceCallParticipantUpdateMessage(Parcel in) {
        callId = in.readString();
        status = ConferenceCallParticipantStatus.valueOf(in.readInt());
        participantId = in.readString();
        participantNumber = in.readString();
    }

    /**
     * Android uses this creator to rebuild the message from a Parcel or allocate typed arrays.
     */
    public static final Parcelable.Creator<ConferenceCallParticipantUpdateMessage> CREATOR = new Parcelable.Creator<ConferenceCallParticipantUpdateMessage>() {
        @Override
        public ConferenceCallParticipantUpdateMessage createFromParcel(Parcel source) {
            return new ConferenceCallParticipantUpdateMessage(source);
        }

        @Override
        public ConferenceCallParticipantUpdateMessage[] newArray(int size) {
            return new ConferenceCallParticipantUpdateMessage[size];
        }
    };

    public String getCallId() {
        return this.callId;
    }

    public String getParticipantId() {
        return this.participantId;
    }

    public String getParticipantNumber() {
        return this.participantNumber;
    }

    public ConferenceCallParticipantStatus getStatus() {
        return this.status;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public void setParticipantNumber(String participantNumber) {
        this.participantNumber = participantNumber;
    }

    public void setStatus(ConferenceCallParticipantStatus status) {
        this.status = status;
    }
}
