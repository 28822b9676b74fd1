// Stand-in for the IM SDK's message body base class: encode() gives the wire bytes, a byte[] constructor reads them.
package io.rong.imlib.model;

import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.rong.common.RLog;

public abstract class MessageContent implements Parcelable {
    private static final String TAG = "MessageContent";
    private UserInfo userInfo;
    private MentionedInfo mentionedInfo;

    public MessageContent() {
    }

    public MessageContent(byte[] data) {
    }

    public abstract byte[] encode();

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo info) {
        this.userInfo = info;
    }

    public MentionedInfo getMentionedInfo() {
        return mentionedInfo;
    }

    public void setMentionedInfo(MentionedInfo info) {
        this.mentionedInfo = info;
    }

    /** Words that the local message search matches; none unless the class says. */
    public List<String> getSearchableWord() {
        return null;
    }

    public JSONObject getJSONUserInfo() {
        if (userInfo == null || userInfo.getUserId() == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("id", userInfo.getUserId());
            if (!TextUtils.isEmpty(userInfo.getName())) {
                json.put("name", userInfo.getName());
            }
            if (userInfo.getPortraitUri() != null) {
                json.put("portrait", userInfo.getPortraitUri().toString());
            }
        } catch (JSONException e) {
            RLog.e(TAG, "getJSONUserInfo " + e.getMessage());
        }
        return json;
    }

    public UserInfo parseJsonToUserInfo(JSONObject json) {
        if (json == null || TextUtils.isEmpty(json.optString("id"))) {
            return null;
        }
        String portrait = json.optString("portrait");
        return new UserInfo(json.optString("id"), json.optString("name"),
                TextUtils.isEmpty(portrait) ? null : Uri.parse(portrait));
    }

    public JSONObject getJsonMentionInfo() {
        if (mentionedInfo == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("type", mentionedInfo.getType() == null ? MentionedInfo.MentionedType.NONE.getValue() : mentionedInfo.getType().getValue());
            if (mentionedInfo.getMentionedUserIdList() != null) {
                json.put("userIdList", new JSONArray(mentionedInfo.getMentionedUserIdList()));
            }
            json.putOpt("mentionedContent", mentionedInfo.getMentionedContent());
        } catch (JSONException e) {
            RLog.e(TAG, "getJsonMentionInfo " + e.getMessage());
        }
        return json;
    }

    public MentionedInfo parseJsonToMentionInfo(JSONObject json) {
        if (json == null) {
            return null;
        }
        MentionedInfo.MentionedType type = MentionedInfo.MentionedType.valueOf(json.optInt("type"));
        List<String> ids = new ArrayList<>();
        JSONArray array = json.optJSONArray("userIdList");
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.optString(i));
        }
        return new MentionedInfo(type, ids, json.has("mentionedContent") ? json.optString("mentionedContent") : null);
    }
}
