// Stand-in for the IM SDK's file message: name, size and type of a local or uploaded file.
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Collections;
import java.util.List;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;

@MessageTag(value = "RC:FileMsg", flag = MessageTag.ISCOUNTED)
public class FileMessage extends MediaMessageContent {
    private static final String TAG = "FileMessage";
    private long size;
    private String type;
    /** Transfer progress in percent; 100 once the file is sent or at hand. */
    public int progress;

    public FileMessage() {
    }

    public FileMessage(byte[] data) {
        JSONObject json = readJson(data);
        size = json.optLong("size");
        type = json.has("type") ? json.optString("type") : null;
    }

    /** A message for a local file; null when the file is missing. */
    public static FileMessage obtain(Uri localUri) {
        if (localUri == null || localUri.getPath() == null) {
            return null;
        }
        File file = new File(localUri.getPath());
        if (!file.isFile()) {
            return null;
        }
        FileMessage message = new FileMessage();
        message.setLocalPath(Uri.fromFile(file));
        message.setName(file.getName());
        message.size = file.length();
        int dot = file.getName().lastIndexOf('.');
        message.type = dot < 0 ? "" : file.getName().substring(dot + 1);
        return message;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Uri getFileUrl() {
        return getMediaUrl();
    }

    @Override
    public List<String> getSearchableWord() {
        return Collections.singletonList(getName());
    }

    @Override
    public byte[] encode() {
        JSONObject json = toJson();
        try {
            json.put("size", size);
            json.putOpt("type", type);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
        return json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(encode());
    }

    public static final Creator<FileMessage> CREATOR = new Creator<FileMessage>() {
        @Override
        public FileMessage createFromParcel(Parcel in) {
            return new FileMessage(in.createByteArray());
        }

        @Override
        public FileMessage[] newArray(int size) {
            return new FileMessage[size];
        }
    };
}
