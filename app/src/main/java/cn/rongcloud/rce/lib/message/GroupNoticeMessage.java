/*
 * Represents a group notice: the notice text, an action code, and optional extra, sender user info
 * and mention info. It moves between a JSON wire payload, an Android Parcel and search indexing.
 * The byte-array constructor reads the JSON keys, and encode writes them back after expanding
 * "[/u<hex>]" tokens in the content through getEmotion. writeToParcel and the Parcel constructor
 * share a fixed order after the base class: action, content, extra, user, mentions. Action codes
 * outside the enum map to ACTION_UNSUPPORT.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;
import android.text.TextUtils;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.UserInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:GrpNoticeNtfy", flag = 3)
public class GroupNoticeMessage extends BaseGroupNotifyMessage {

    /**
     * Log tag for JSON errors raised in encode.
     */
    private static final String TAG = "GroupNoticeMessage";
    private GroupNoticeActionType actionType;
    private String content;
    protected String extra;

    public static final Creator<GroupNoticeMessage> CREATOR = new Creator<GroupNoticeMessage>() {
        @Override
        public GroupNoticeMessage createFromParcel(Parcel source) {
            return new GroupNoticeMessage(source);
        }

        @Override
        public GroupNoticeMessage[] newArray(int size) {
            return new GroupNoticeMessage[size];
        }
    };

    protected GroupNoticeMessage(Parcel in) {
        super(in);
        // Must follow the same order as writeToParcel: action, content, extra, user info, mention
        // info.
        actionType = GroupNoticeActionType.getActionType(in.readInt());
        content = in.readString();
        // Extra, user info and mention info go through ParcelUtils on both the write and read
        // side, so the two must stay paired.
        setExtra(ParcelUtils.readFromParcel(in));
        setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
        setMentionedInfo(ParcelUtils.readFromParcel(in, MentionedInfo.class));
    }

    public GroupNoticeMessage(byte[] data){
        super(data);
        String jsonStr = new String(data);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            content = jsonObject.optString("content");
            actionType = GroupNoticeActionType.getActionType(jsonObject.optInt("action"));
            // Each optional key is applied only when present, so a payload without it leaves
            // extra, user info or mention info unset.
            if (jsonObject.has("extra")) {
                setExtra(jsonObject.optString("extra"));
            }
            if (jsonObject.has("user")) {
                // getJSONObject throws if "user" is present but not an object, which also skips
                // the mention parse that follows.
                setUserInfo(parseJsonToUserInfo(jsonObject.getJSONObject("user")));
            }
            if (jsonObject.has("mentionedInfo")) {
                setMentionedInfo(parseJsonToMentionInfo(jsonObject.getJSONObject("mentionedInfo")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces each "[/u<hex>]" token with the character for that code point. For example,
     * "[/u41]" becomes "A" (0x41 = 65). A token whose hex is not a valid code point is left
     * as it is.
     */
    private String getEmotion(String emotion) {
        Pattern p = Pattern.compile("\\[/u([0-9A-Fa-f]+)\\]");
        Matcher m = p.matcher(emotion);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String replacement = m.group();
            try {
                // A hex run too long for an int, such as "[/u100000000]", throws here and is
                // caught, so the token stays in the text.
                int codePoint = Integer.parseInt(m.group(1), 16);
                if (Character.isValidCodePoint(codePoint)) {
                    replacement = String.valueOf(Character.toChars(codePoint));
                }
            } catch (NumberFormatException e) {
                // keep the token as it is
            }
            // quoteReplacement keeps a "$" or "\" in the replacement from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public GroupNoticeActionType getActionType() {
        return actionType;
    }

    public String getContent() {
        return content;
    }

    public enum GroupNoticeActionType{
        ACTION_UNSUPPORT(0,"UnSupport"),
        ACTION_PUBLISH(1,"Publish");

        private int value;

        private String msg;

        GroupNoticeActionType(int value , String msg){
            this.value = value;
            this.msg = msg;
        }

        public static GroupNoticeActionType getActionType(int value){
            for(GroupNoticeActionType type : values()){
                if(type.value == value){
                    return type;
                }
            }

            return ACTION_UNSUPPORT;
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null action is written as 0, which the Parcel constructor reads back as
        // ACTION_UNSUPPORT.
        if(actionType == null){
            dest.writeInt(GroupNoticeActionType.ACTION_UNSUPPORT.value);
        }else {
            dest.writeInt(actionType.value);
        }
        dest.writeString(content);
        ParcelUtils.writeToParcel(dest, getExtra());
        ParcelUtils.writeToParcel(dest, getUserInfo());
        ParcelUtils.writeToParcel(dest, getMentionedInfo());
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Writes content with its tokens expanded, the action, plus the optional keys. A null action
     * is not written, so decoding this payload yields ACTION_UNSUPPORT.
     */
    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A receiver decoding this payload gets the expanded characters in content, not the
            // original tokens.
            jsonObject.put("content", getEmotion(getContent()));
            if (actionType != null) {
                jsonObject.put("action", actionType.value);
            }
            // TextUtils.isEmpty skips both a null extra and an empty one.
            if (!TextUtils.isEmpty(getExtra())) {
                jsonObject.put("extra", getExtra());
            }
            if (getJSONUserInfo() != null) {
                jsonObject.putOpt("user", getJSONUserInfo());
            }
            if (getJsonMentionInfo() != null) {
                jsonObject.putOpt("mentionedInfo", getJsonMentionInfo());
            }
        } catch (JSONException e) {
            // On a JSON error the keys already put are still encoded.
            RLog.e(TAG, "JSONException " + e.getMessage());
        }

        try {
            return jsonObject.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<String> getSearchableWord() {
        // Returns content as stored, with tokens not expanded.
        List<String> list = new ArrayList<>();
        list.add(content);
        return list;
    }
}
