/*
 * Kinds of change to a conference, each tied to an integer code. valueOf(int) maps a code back to
 * its constant and returns NONE (-1) for any code that matches no other constant, never null.
 */
package cn.rongcloud.rce.lib.conference;

public enum ConferenceCallOperation {
    NONE(-1),
    CREATE(0),
    ADD(1),
    REMOVE(2);

    private int code;

    ConferenceCallOperation(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }

    public static ConferenceCallOperation valueOf(int value) {
        ConferenceCallOperation[] operations;
        int length = (operations = values()).length;

        for (int index = 0; index < length; ++index) {
            ConferenceCallOperation s = operations[index];
            if (value == s.getValue()) {
                return s;
            }
        }

        return NONE;
    }
}
