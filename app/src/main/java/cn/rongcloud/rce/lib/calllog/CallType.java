/*
 * Kinds of logged call, each tied to a fixed integer code from 1 to 7. valueOf(int) scans the
 * constants for a matching code and returns null when none matches, so callers must handle unknown
 * codes.
 */
package cn.rongcloud.rce.lib.calllog;

public enum CallType {
    ORDINARY(1),
    AUDIO(2),
    VIDEO(3),
    CONFERENCE(4),
    BIZ_CALL(5),
    CONFERENCE_AUDIO(6),
    CONFERENCE_VIDEO(7);

    private int value;

    private CallType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static CallType valueOf(int value) {
        CallType[] types;
        int length = (types = values()).length;

        for (int index = 0; index < length; ++index) {
            CallType t = types[index];
            if (value == t.getValue()) {
                return t;
            }
        }

        return null;
    }
}
