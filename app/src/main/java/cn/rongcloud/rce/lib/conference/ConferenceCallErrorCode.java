/*
 * Conference-call error codes, each pairing a numeric code with a short English message.
 * valueOf(int) scans the constants and falls back to UNKNOWN (-1) for any code not listed, so
 * callers never get null.
 */
package cn.rongcloud.rce.lib.conference;

public enum  ConferenceCallErrorCode {

    UNKNOWN(-1, "unknown"),
    NO_PARTICIPANT(11500, "No participant"),
    GROUP_NOT_EXIST(11501, "group not exist"),
    MEMBER_BUSY(11502, "member busy"),
    CONFERENCE_NOT_EXIST(11503, "conference not exist"),
    OPERATION_NOT_ALLOWED(11504, "operation not allowed"),
    MEMBER_NOT_IN_CONFERENCE(11505, "member not in conference"),
    MEMBER_NOT_IN_GROUP(11506, "member not in group"),
    REMOTE_ERROR(11507, "remote error");

    private String msg;
    private int code;


    private ConferenceCallErrorCode(int code, String info) {
        this.code = code;
        this.msg = info;
    }


    public String getMessage() {
        return msg;
    }


    public int getValue() {
        return code;
    }


    /**
     * Example: 11503 yields CONFERENCE_NOT_EXIST, while 42 yields UNKNOWN.
     */
    public static ConferenceCallErrorCode valueOf(int value) {
        ConferenceCallErrorCode[] codes;
        int length = (codes = values()).length;

        for (int index = 0; index < length; ++index) {
            ConferenceCallErrorCode code = codes[index];
            if (value == code.getValue()) {
                return code;
            }
        }

        return UNKNOWN;
    }
}
