/*
 * Direction and outcome of a logged call, each constant carrying a fixed integer code;
 * valueOf(int) maps a stored code back to its constant and returns null for any code it does not
 * know.
 */
package cn.rongcloud.rce.lib.calllog;

public enum CallStatus {
    OUTGOING(1),
    INCOMING(2),
    REJECTED(3),
    MISSED(4);

    private int value;

    private CallStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static CallStatus valueOf(int value) {
        CallStatus[] statuses;
        int length = (statuses = values()).length;

        for (int index = 0; index < length; ++index) {
            CallStatus s = statuses[index];
            if (value == s.getValue()) {
                return s;
            }
        }

        return null;
    }
}
