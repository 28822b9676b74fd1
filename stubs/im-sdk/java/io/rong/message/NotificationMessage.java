// Stand-in for the IM SDK's base of notification messages (shown in the middle of a chat, not as a bubble).
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public abstract class NotificationMessage extends MessageContent {
}
