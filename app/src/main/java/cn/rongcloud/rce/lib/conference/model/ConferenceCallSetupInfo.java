/*
 * Gson fills callId and expiredTime from the reply's call_id and expired_time keys; a missing key
 * leaves null or 0.
 */
package cn.rongcloud.rce.lib.conference.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of /call/conference/start.
 */
public class ConferenceCallSetupInfo {
    @SerializedName("call_id")
    private String callId;
    @SerializedName("expired_time")
    private long expiredTime;

    public String getCallId() {
        return callId;
    }

    public long getExpiredTime() {
        return expiredTime;
    }
}
