/*
 * Numeric codes for conference actions, with valueOf(int) turning a stored code back into a
 * constant. Each constant's name string equals its constant name.
 */
package cn.rongcloud.rce.ui.call.conference;

/**
 * @描述: 网络会议操作枚举
 */
public enum ConferenceAction {
    NONE(-1, "NONE"),
    ACTION_CONFERENCE_INITIATOR(1, "ACTION_CONFERENCE_INITIATOR"),
    ACTION_CONFERENCE_ACCEPTOR(2, "ACTION_CONFERENCE_ACCEPTOR"),
    ACTION_CONFERENCE_RESUME(3, "ACTION_CONFERENCE_RESUME"),
    ACTION_CONFERENCE_RECEIVED_RESUME(4, "ACTION_CONFERENCE_RECEIVED_RESUME");

    int value;
    String msg;

    ConferenceAction(int value, String msg) {
        this.value = value;
        this.msg = msg;
    }

    /**
     * Linear scan over all constants. valueOf(3) gives ACTION_CONFERENCE_RESUME, and an unknown
     * code such as 7 gives NONE instead of throwing.
     */
    public static ConferenceAction valueOf(int value) {
        ConferenceAction[] values = ConferenceAction.values();
        for (ConferenceAction code : values) {
            if (value == code.value) {
                return code;
            }
        }

        return NONE;
    }

    public String getName() {
        return msg;
    }

    public int getValue() {
        return value;
    }
}
