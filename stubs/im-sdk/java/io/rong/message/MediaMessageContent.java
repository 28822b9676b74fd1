// Stand-in for the IM SDK's base of messages that carry a file: its local and remote address and name.
package io.rong.message;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import io.rong.common.RLog;
import io.rong.imlib.model.MessageContent;

public abstract class MediaMessageContent extends MessageContent {
    private static final String TAG = "MediaMessageContent";
    private Uri localPath;
    private Uri mediaUrl;
    private String name;
    private String extra;

    public MediaMessageContent() {
    }

    /** Reads the JSON that {@link #toJson()} wrote; subclasses read their own keys from the returned object. */
    protected JSONObject readJson(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            String local = json.optString("localPath");
            String remote = json.optString("remoteUrl");
            localPath = TextUtils.isEmpty(local) ? null : Uri.parse(local);
            mediaUrl = TextUtils.isEmpty(remote) ? null : Uri.parse(remote);
            name = json.has("name") ? json.optString("name") : null;
            extra = json.has("extra") ? json.optString("extra") : null;
            setUserInfo(parseJsonToUserInfo(json.optJSONObject("user")));
            return json;
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
            return new JSONObject();
        }
    }

    protected JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("localPath", localPath == null ? null : localPath.toString());
            json.putOpt("remoteUrl", mediaUrl == null ? null : mediaUrl.toString());
            json.putOpt("name", name);
            json.putOpt("extra", extra);
            json.putOpt("user", getJSONUserInfo());
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
        return json;
    }

    public Uri getLocalPath() {
        return localPath;
    }

    public void setLocalPath(Uri localPath) {
        this.localPath = localPath;
    }

    public Uri getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(Uri mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public byte[] encode() {
        return toJson().toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
