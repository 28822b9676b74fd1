/*
 * Describes one platform's login presence (platform name, status and update time). compareTo
 * orders entries by update time, while equals matches them by platform name regardless of case, so
 * the two use different fields. LOGIN_STATUS maps the status strings "online", "offline", "busy"
 * and "left" to constants.
 */
package cn.rongcloud.rce.lib.model;

import android.support.annotation.NonNull;

public class LoginStatus implements Comparable<LoginStatus> {
    public static final String LOGIN_PLATFORM_MOBILE = "Login_Status_Mobile";
    public static final String LOGIN_PLATFORM_PC = "Login_Status_PC";
    public static final String LOGIN_PLATFORM_WEB = "Login_Status_WEB";
    private LOGIN_STATUS status = LOGIN_STATUS.offline;
    private long updateDt;
    private String platform;

    public static final String LOGIN_STATUS_ONLINE = "online";
    public static final String LOGIN_STATUS_OFFLINE = "offline";
    public static final String LOGIN_STATUS_BUSY = "busy";
    public static final String LOGIN_STATUS_LEFT = "left";

    public LoginStatus(String platform,LOGIN_STATUS status, long updateDt) {
        this.platform = platform;
        this.status = status;
        this.updateDt = updateDt;
    }

    @Override
    public int compareTo(@NonNull LoginStatus loginStatus) {
        // Orders by updateDt alone; for example 200 against 100 gives 1, and equal times give 0
        // even when platforms differ.
        return this.updateDt > loginStatus.updateDt ? 1 : this.updateDt < loginStatus.updateDt ? -1
                : 0;
    }

    /**
     * Equality depends only on the platform, compared without case, so "login_status_pc" equals
     * LOGIN_PLATFORM_PC whatever the status and time.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LoginStatus)) {
            return false;
        }
        // A null platform makes the object unequal to everything, including itself.
        if (this.platform == null) {
            return false;
        }
        return this.platform.equalsIgnoreCase(((LoginStatus) obj).getPlatform());
    }

    public String getPlatform() {
        return platform;
    }

    public LOGIN_STATUS getStatus() {
        return status;
    }

    public long getUpdateDt() {
        return updateDt;
    }

    public enum LOGIN_STATUS {
        online(LOGIN_STATUS_ONLINE), offline(LOGIN_STATUS_OFFLINE), busy(LOGIN_STATUS_BUSY),
        left(LOGIN_STATUS_LEFT);
        private String status;

        LOGIN_STATUS(String s) {
            this.status = s;
        }

        /**
         * Matches the string without case against each status text; for example "BUSY" gives busy,
         * while an unknown string or null returns null.
         */
        public static LOGIN_STATUS fromString(String string) {
            for (LOGIN_STATUS loginStatus : LOGIN_STATUS.values()) {
                if (loginStatus.status.equalsIgnoreCase(string)) {
                    return loginStatus;
                }
            }
            return null;
        }


    }
}
