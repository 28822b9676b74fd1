// Stand-in for the IM SDK's notice that a user joined the live location sharing in a conversation.
package io.rong.imlib.location.message;

import android.os.Parcel;

import java.nio.charset.StandardCharsets;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:RLJoin", flag = MessageTag.ISPERSISTED)
public class RealTimeLocationJoinMessage extends MessageContent {
    private String content;

    public RealTimeLocationJoinMessage(String content) {
        this.content = content;
    }

    public RealTimeLocationJoinMessage(byte[] data) {
        this.content = new String(data, StandardCharsets.UTF_8);
    }

    public String getContent() {
        return content;
    }

    @Override
    public byte[] encode() {
        return content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
    }

    public static final Creator<RealTimeLocationJoinMessage> CREATOR = new Creator<RealTimeLocationJoinMessage>() {
        @Override
        public RealTimeLocationJoinMessage createFromParcel(Parcel in) {
            return new RealTimeLocationJoinMessage(in.readString());
        }

        @Override
        public RealTimeLocationJoinMessage[] newArray(int size) {
            return new RealTimeLocationJoinMessage[size];
        }
    };
}
