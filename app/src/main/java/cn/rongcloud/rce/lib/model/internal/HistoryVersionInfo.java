/*
 * Gson fills the Android releases from the reply's "android" array; each release carries its
 * version name, release note and creation time.
 */
package cn.rongcloud.rce.lib.model.internal;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of /appversion/all: the releases per platform.
 */
public class HistoryVersionInfo {
    private List<AndroidBean> android;

    public List<AndroidBean> getAndroid() {
        return android;
    }

    /**
     * Serializable, so a release can be put into an Intent extra or a Bundle as it is.
     */
    public static class AndroidBean implements Serializable {
        @SerializedName("version_name")
        private String versionName;
        @SerializedName("release_note")
        private String releaseNote;
        @SerializedName("create_dt")
        private long createDt;

        public String getVersionName() {
            return versionName;
        }

        public String getReleaseNote() {
            return releaseNote;
        }

        public long getCreateDt() {
            return createDt;
        }
    }
}
