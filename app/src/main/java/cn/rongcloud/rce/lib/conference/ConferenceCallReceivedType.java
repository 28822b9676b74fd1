/*
 * Marks a conference call as received (code 0) or resumed (code 1). valueOf(int) falls back to
 * RECEIVED for any unmatched code, so it never returns null.
 */
package cn.rongcloud.rce.lib.conference;

public enum ConferenceCallReceivedType {
    RECEIVED(0),
    RESUMED(1);
    private int code;

    ConferenceCallReceivedType(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }

    public static ConferenceCallReceivedType valueOf(int value) {
        ConferenceCallReceivedType[] types;
        int length = (types = values()).length;

        for (int index = 0; index < length; ++index) {
            ConferenceCallReceivedType s = types[index];
            if (value == s.getValue()) {
                return s;
            }
        }

        return RECEIVED;
    }
}
