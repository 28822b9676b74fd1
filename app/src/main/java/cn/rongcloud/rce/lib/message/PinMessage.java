/*
 * Carries a pin's creator uid, pin uid, text content and timestamp, registered as RCE:Pin with the
 * NONE flag. Objects come from three paths: the IM library's UTF-8 JSON bytes, a Parcel written by
 * writeToParcel in the same field order, or a String constructor that sets only content. The
 * content is also offered as the searchable word. A private helper turns [/uXXXX] hex escapes into
 * Unicode characters.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;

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

@MessageTag(value = "RCE:Pin", flag = MessageTag.NONE)
public class PinMessage extends MessageContent {
    private static final String TAG = "PinMessage";

    private String creatorUid;
    private String pinUid;
    private String content;
    private long timestamp;

    public static final Creator<PinMessage> CREATOR = new Creator<PinMessage>() {
        @Override
        public PinMessage createFromParcel(Parcel in) {
            return new PinMessage(in);
        }

        @Override
        public PinMessage[] newArray(int size) {
            return new PinMessage[size];
        }
    };

    /**
     * Reads creatorUid, pinUid, content and timestamp in the order writeToParcel writes them.
     */
    public PinMessage(Parcel in) {
        setCreatorUid(in.readString());
        setPinUid(in.readString());
        setContent(in.readString());
        setTimestamp(in.readLong());
    }

    /**
     * Sets only content. creatorUid and pinUid stay null and timestamp stays 0 until the setters
     * are called.
     */
    public PinMessage(String content) {
        setContent(content);
    }

    public PinMessage(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            if (jsonObj.has("creatorUid")) {
                setCreatorUid(jsonObj.optString("creatorUid"));
            }
            if (jsonObj.has("pinUid")) {
                setPinUid(jsonObj.optString("pinUid"));
            }

            if (jsonObj.has("content")) {
                setContent(jsonObj.optString("content"));
            }
            if (jsonObj.has("timestamp")) {
                setTimestamp(jsonObj.optLong("timestamp"));
            }
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    /**
     * 将content中“[/ue863]”转换为字符串
     *
     * @param str 表情集合字符串
     * @return 转换后字符窜
     */
    private String getEmotion(String str) {
        // Group 1 captures the hex digits. For example, "a[/ue863]b" matches once with group
        // "e863", which is parsed as 0xE863 and replaced by that single character. An escape such
        // as [/u1F600] becomes a two-char surrogate pair.
        String regex = "\\[/u([0-9A-Fa-f]+)\\]";
        Matcher m = Pattern.compile(regex).matcher(str);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            // Hex longer than an int holds makes parseInt throw NumberFormatException. A value
            // above 0x10FFFF makes Character.toChars throw IllegalArgumentException. Neither is
            // caught here.
            m.appendReplacement(sb, String.valueOf(Character.toChars(Integer.parseInt(m.group(1), 16))));
        }
        m.appendTail(sb);
        RLog.d(TAG, "getEmotion--" + sb.toString());
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] encode() {
        return null;
    }


    public String getContent() {
        return content;
    }

    public String getCreatorUid() {
        return creatorUid;
    }

    public String getPinUid() {
        return pinUid;
    }

    @Override
    public List<String> getSearchableWord() {
        List<String> list = new ArrayList<>();
        list.add(content);
        return list;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreatorUid(String creatorUid) {
        this.creatorUid = creatorUid;
    }

    public void setPinUid(String pinUid) {
        this.pinUid = pinUid;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(getCreatorUid());
        parcel.writeString(getPinUid());
        parcel.writeString(getContent());
        parcel.writeLong(getTimestamp());
    }
}
