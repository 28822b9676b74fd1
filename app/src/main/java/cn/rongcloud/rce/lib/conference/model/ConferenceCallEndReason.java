/*
 * Pairs each call end reason with its integer code and looks a reason up by code.
 */
package cn.rongcloud.rce.lib.conference.model;

public enum ConferenceCallEndReason {
    INITIATOR_STOP(1),
    ALL_HANG_UP(2),
    TIME_OUT(3);

    private int value;

    ConferenceCallEndReason(int value) {
        this.value = value;
    }

    public static ConferenceCallEndReason valueOf(int value) {
        for (ConferenceCallEndReason reason : ConferenceCallEndReason.values()) {
            if (value == reason.value) {
                return reason;
            }
        }
        // Unknown codes, such as 0 or 4, resolve to INITIATOR_STOP rather than null.
        return INITIATOR_STOP;
    }

    public int getValue() {
        return value;
    }
}
