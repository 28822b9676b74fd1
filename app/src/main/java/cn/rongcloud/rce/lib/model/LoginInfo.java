/*
 * Gson-mapped login response: the session token, the staff profile under the "staff" key,
 * password-lock fields, the user type code, and a list of login states. Fields without
 * SerializedName match JSON keys that have their own snake_case names. The class has only getters,
 * so its content comes from deserialization.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoginInfo {

    private String token;
    @SerializedName("staff")
    private StaffInfo staffInfo;
    private long unlock_expired_time;
    private int password_security;
    private int user_type;
    private long retry_count;
    private List<LoginStatusEntity> login_status;

    public List<LoginStatusEntity> getLoginStatus() {
        return login_status;
    }

    public int getPwdSecurity() {
        return password_security;
    }

    public long getRetryCount() {
        return retry_count;
    }

    public StaffInfo getStaffInfo() {
        return staffInfo;
    }

    public String getToken() {
        return token;
    }

    public long getUnlockExpiredTime() {
        return unlock_expired_time;
    }

    /**
     * Converts the stored int through UserType.valueOf on each call.
     */
    public UserType getUserType() {
        return UserType.valueOf(user_type);
    }

    /**
     * One login-state entry; only title, updateDt and value have getters, so type and targetId are
     * filled by Gson but never read through this class.
     */
    public static class LoginStatusEntity {
        private String title;
        private int type;
        private long updateDt;
        private String value;
        private String targetId;

        public String getTitle() {
            return title;
        }

        public long getUpdateDt() {
            return updateDt;
        }

        public String getValue() {
            return value;
        }

    }
}
