/*
 * Message content for an approval item: title, applicant id, content, type, start and end times,
 * URL, status and an extra string. It travels two ways: as UTF-8 JSON through the byte[]
 * constructor and encode(), and through a Parcel via the Parcel constructor, writeToParcel and
 * CREATOR. Each pair must use the same keys or the same field order. The JSON form also carries
 * the base class's user and mention info, which the Parcel form does not.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 审批消息
 */

@MessageTag(flag = 3, value = "RCE:ApprovalMsg")
public class ApprovalMessage extends MessageContent {

    private static final String TAG = "ApprovalMsg";
    private String title;
    private String userId;
    private String content;
    private int applyType;
    private long startTime;
    private long endTime;
    private String url;
    private int status;
    private String extra;

    /**
     * Decodes the payload as UTF-8 JSON and reads each key only if it is present, so absent keys
     * leave the field at null or 0. Malformed JSON is only logged and leaves every field at its
     * default.
     */
    public ApprovalMessage(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // 标题
            if (jsonObj.has("title")) {
                title = jsonObj.optString("title");
            }
            // 申请人Id
            if (jsonObj.has("userId")) {
                userId = jsonObj.optString("userId");
            }
            // 内容
            if (jsonObj.has("content")) {
                content = jsonObj.optString("content");
            }
            // 申请类型
            if (jsonObj.has("applyType")) {
                // optInt coerces a numeric string, e.g. "2" becomes 2, while a non-numeric value
                // yields 0.
                applyType = jsonObj.optInt("applyType");
            }
            // 开始时间
            if (jsonObj.has("startTime")) {
                startTime = jsonObj.optLong("startTime");
            }
            // 结束时间
            if (jsonObj.has("endTime")) {
                endTime = jsonObj.optLong("endTime");
            }
            // url
            if (jsonObj.has("url")) {
                url = jsonObj.optString("url");
            }
            // 状态
            if (jsonObj.has("status")) {
                status = jsonObj.optInt("status");
            }
            // 扩展字段
            if (jsonObj.has("extra")) {
                extra = jsonObj.optString("extra");
            }

        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }

    }

    /**
     * Leaves every field at null or 0.
     */
    public ApprovalMessage() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: three strings, an int, two longs, a string,
     * an int, then a string. Reordering either side shifts every later field.
     */
    public ApprovalMessage(Parcel in) {
        // 标题
        title = in.readString();
        // 申请人Id
        userId = in.readString();
        // 内容
        content = in.readString();
        // 申请类型
        applyType = in.readInt();
        // 开始时间
        startTime = in.readLong();
        // 结束时间
        endTime = in.readLong();
        // url
        url = in.readString();
        // 状态
        status = in.readInt();
        //扩展字段
        extra = in.readString();
    }

    /**
     * Sets only the content; every other field stays null or 0.
     */
    public ApprovalMessage(String content) {
        setContent(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();
        // org.json's put with a null value removes the key rather than writing null. A null title,
        // userId, content or url is therefore absent from the output, while extra is written as an
        // empty string instead.
        try {
            // 标题
            jsonObj.put("title", title);
            // 申请人Id
            jsonObj.put("userId", userId);
            // 内容
            jsonObj.put("content", content);
            // 申请类型
            jsonObj.put("applyType", applyType);
            // 开始时间
            jsonObj.put("startTime", startTime);
            // 结束时间
            jsonObj.put("endTime", endTime);
            // url
            jsonObj.put("url", url);
            // 状态
            jsonObj.put("status", status);
            // 扩展字段
            jsonObj.put("extra", extra != null ? extra : "");

            // User and mention info from the base class are added only when present; putOpt also
            // skips a null value.
            if (this.getJSONUserInfo() != null)
                jsonObj.putOpt("user", this.getJSONUserInfo());

            if (this.getJsonMentionInfo() != null)
                jsonObj.putOpt("mentionedInfo", this.getJsonMentionInfo());
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }

        try {
            // A JSON error above is only logged, so these bytes hold whatever keys were put before
            // it.
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if UTF-8 encoding fails.
        return null;
    }

    public int getApplyType() {
        return applyType;
    }

    public String getContent() {
        return content;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Only content is offered for search; a null content becomes a single null element.
     */
    @Override
    public List<String> getSearchableWord() {
        List<String> list = new ArrayList<>();
        list.add(content);
        return list;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getUserId() {
        return userId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The field order here is the contract that the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // 标题
        dest.writeString(title);
        // 申请人Id
        dest.writeString(userId);
        // 内容
        dest.writeString(content);
        // 申请类型
        dest.writeInt(applyType);
        // 开始时间
        dest.writeLong(startTime);
        // 结束时间
        dest.writeLong(endTime);
        // url
        dest.writeString(url);
        // 状态
        dest.writeInt(status);
        //扩展字段
        dest.writeString(extra);
    }

    /**
     * Lets the platform rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<ApprovalMessage> CREATOR = new Parcelable.Creator<ApprovalMessage>() {
        @Override
        public ApprovalMessage createFromParcel(Parcel source) {
            return new ApprovalMessage(source);
        }

        @Override
        public ApprovalMessage[] newArray(int size) {
            return new ApprovalMessage[size];
        }
    };
}
