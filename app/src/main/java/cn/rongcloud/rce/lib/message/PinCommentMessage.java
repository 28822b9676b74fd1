/*
 * Holds a comment on a pin: the publisher id, pin id, comment text and timestamp. It is built from
 * plain text, from a UTF-8 JSON payload or from an Android Parcel. The JSON constructor sets only
 * the fields whose keys are present. The Parcel constructor and writeToParcel share the order
 * publisher, pin, content, timestamp, and getSearchableWord exposes the content for search.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:PinComment", flag = MessageTag.NONE)
public class PinCommentMessage extends MessageContent {
    private static final String TAG = "PinCommentMessage";
    private String publisherUid;
    private String pinUid;
    private String content;
    private long timestamp;

    /**
     * Reads in the same order that writeToParcel writes: publisher, pin, content, timestamp.
     */
    public PinCommentMessage(Parcel in) {
        setPublisherUid(in.readString());
        setPinUid(in.readString());
        setContent(in.readString());
        setTimestamp(in.readLong());
    }

    /**
     * Only the text is set; the ids stay null and the timestamp stays 0.
     */
    public PinCommentMessage(String comment) {
        setContent(comment);
    }

    public PinCommentMessage(byte[] data) {

        String jsonstr = null;
        try {
            // Decodes the payload explicitly as UTF-8.
            jsonstr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonstr);
            // The has() checks leave an absent field at its default: null for the strings and 0
            // for the timestamp.
            if (jsonObject.has("publisherUid")) {
                setPublisherUid( jsonObject.optString("publisherUid"));
            }
            if (jsonObject.has("pinUid")) {
                setPinUid( jsonObject.optString("pinUid"));
            }
            if (jsonObject.has("content")) {
                setContent( jsonObject.optString("content"));
            }
            if (jsonObject.has("timestamp")) {
                // optLong returns 0 for a value that cannot be read as a number.
                setTimestamp( jsonObject.optLong("timestamp"));
            }
        } catch (JSONException e) {
            // Malformed JSON is logged, and every field stays unset.
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    /**
     * Replaces each "[/u<hex>]" token with the character for that code point, for example "[/u41]"
     * becomes "A", and logs the result at debug level.
     */
    private String getEmotion(String emotion) {
        Pattern p = Pattern.compile("\\[/u([0-9A-Fa-f]+)\\]");
        Matcher m = p.matcher(emotion);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, String.valueOf(Character.toChars(Integer.parseInt(m.group(1), 16))));
        }

        m.appendTail(sb);

        RLog.d(TAG, "getEmotion--" + sb.toString());
        return sb.toString();
    }

    public String getPublisherUid() {
        return publisherUid;
    }

    public void setPublisherUid(String publisherUid) {
        this.publisherUid = publisherUid;
    }

    public String getPinUid() {
        return pinUid;
    }

    public void setPinUid(String pinUid) {
        this.pinUid = pinUid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] encode() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Field order here must match the Parcel constructor.
        dest.writeString(getPublisherUid());
        dest.writeString(getPinUid());
        dest.writeString(getContent());
        dest.writeLong(getTimestamp());
    }

    public static final Parcelable.Creator<PinCommentMessage> CREATOR = new Parcelable.Creator<PinCommentMessage>() {

        @Override
        public PinCommentMessage createFromParcel(Parcel source) {
            return new PinCommentMessage(source);
        }

        @Override
        public PinCommentMessage[] newArray(int size) {
            return new PinCommentMessage[size];
        }
    };

    @Override
    public List<String> getSearchableWord() {
        // Returns the comment text as stored, in a one-element list.
        List<String> list = new ArrayList<>();
        list.add(content);
        return list;
    }
}
