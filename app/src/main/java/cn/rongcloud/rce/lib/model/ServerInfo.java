/*
 * The app server's version, branch and build time as text, read only through getters after Gson
 * fills the fields.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of /misc/version: the app server's build.
 */
public class ServerInfo {
    private String version;
    private String branch;
    /**
     * The reply spells this key in snake case.
     */
    @SerializedName("build_time")
    private String buildTime;

    public String getVersion() {
        return version;
    }

    public String getBranch() {
        return branch;
    }

    public String getBuildTime() {
        return buildTime;
    }
}
