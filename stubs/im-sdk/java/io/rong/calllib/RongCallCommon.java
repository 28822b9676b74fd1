// Stand-in for the call SDK's shared enums: media type, why a call ended, engine type.
package io.rong.calllib;

public class RongCallCommon {
    public enum CallMediaType {
        AUDIO(0), VIDEO(1);

        private final int value;

        CallMediaType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static CallMediaType valueOf(int value) {
            return value == 1 ? VIDEO : AUDIO;
        }
    }

    public enum CallDisconnectedReason {
        CANCEL(1), REJECT(2), HANGUP(3), BUSY_LINE(4), NO_RESPONSE(5),
        REMOTE_CANCEL(11), REMOTE_REJECT(12), REMOTE_HANGUP(13), REMOTE_BUSY_LINE(14), REMOTE_NO_RESPONSE(15), NETWORK_ERROR(20);

        private final int value;

        CallDisconnectedReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum CallEngineType {
        ENGINE_TYPE_LOCAL(1);

        private final int value;

        CallEngineType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static CallEngineType valueOf(int value) {
            for (CallEngineType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum CallStatus {
        OUTGOING, INCOMING, RINGING, CONNECTED, IDLE
    }
}
