// Stand-in for the IM SDK's UI kit events posted on the event bus.
package io.rong.imkit.model;

public class Event {
    /** Posted when a message is recalled by its sender. */
    public static class RemoteMessageRecallEvent {
        private final int messageId;

        public RemoteMessageRecallEvent(int messageId) {
            this.messageId = messageId;
        }

        public int getMessageId() {
            return messageId;
        }
    }
}
