/*
 * Carries one text value, content, in the two forms the message framework needs. The first is a
 * JSON object with a single "content" key, written by encode and read by the byte[] constructor.
 * The second is a Parcel holding just that string, written by writeToParcel and read back through
 * CREATOR.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain text message of the chat part, shown by TestMessageProvider.
 */
@MessageTag(value = "RCE:TestMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class TestMessage extends MessageContent {

    private String content;

    public static final Creator<TestMessage> CREATOR = new Creator<TestMessage>() {
        @Override
        public TestMessage createFromParcel(Parcel source) {
            return new TestMessage(source);
        }

        @Override
        public TestMessage[] newArray(int size) {
            return new TestMessage[size];
        }
    };

    protected TestMessage(Parcel in) {
        content = in.readString();
    }

    /**
     * Bytes are decoded with the platform default charset, as in encode. A missing key yields an
     * empty string, while malformed JSON leaves content null after the trace is printed.
     */
    public TestMessage(byte[] data) {
        try {
            content = new JSONObject(new String(data)).optString("content");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getContent() {
        return content;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null content removes the key, so encode then writes {} and decoding that gives an
            // empty string.
            jsonObject.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString().getBytes();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
    }
}
