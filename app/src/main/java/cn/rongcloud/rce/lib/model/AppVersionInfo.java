/*
 * Read-only holder that Gson fills from the snake_case keys named on each field; there are no
 * setters, so values come only from deserialization.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply of /appversion: the newest release for this platform.
 */
public class AppVersionInfo implements Serializable {
    @SerializedName("version_name")
    private String versionName;
    @SerializedName("download_url")
    private String downloadUrl;
    @SerializedName("release_note")
    private String releaseNote;
    /**
     * Kept as the raw int; a reply without this key leaves it at 0.
     */
    @SerializedName("force_upgrade")
    private int forceUpgrade;

    public String getVersionName() {
        return versionName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getReleaseNote() {
        return releaseNote;
    }

    public int getForceUpgrade() {
        return forceUpgrade;
    }
}
