/*
 * Pairs conference states with codes 0, 1 and 2 and looks a state up by code.
 */
package cn.rongcloud.rce.lib.conference.model;

/**
 * 音视频会议状态,值为 0(关闭)，1(发起中)，2(会议中)
 */

public enum ConferenceCallStatus {
    CLOSED(0),
    INITIATING(1),
    UPDATE(2);

    private int value;

    ConferenceCallStatus(int value) {
        this.value = value;
    }

    public static ConferenceCallStatus valueOf(int value) {
        for (ConferenceCallStatus status : ConferenceCallStatus.values()) {
            if (value == status.value) {
                return status;
            }
        }
        // Any other code, such as 3 or -1, resolves to CLOSED.
        return CLOSED;
    }

    public int getValue() {
        return value;
    }
}
