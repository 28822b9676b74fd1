/*
 * Whether a conference participant is internal (code 0) or external (code 1). valueOf(int) returns
 * the matching constant and falls back to INTERNAL for any other code, so it never returns null.
 */
package cn.rongcloud.rce.lib.conference;

public enum ConferenceCallParticipantType {
    INTERNAL(0),
    EXTERNAL(1);

    private int code;

    ConferenceCallParticipantType(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }

    public static ConferenceCallParticipantType valueOf(int value) {
        ConferenceCallParticipantType[] types;
        int length = (types = values()).length;

        for (int index = 0; index < length; ++index) {
            ConferenceCallParticipantType s = types[index];
            if (value == s.getValue()) {
                return s;
            }
        }

        return INTERNAL;
    }
}
