// Stand-in for the IM SDK's UI kit: told when "@" is typed in a group's input; true when the app picks the member itself.
package io.rong.imkit.mention;

import io.rong.imlib.model.Conversation;

public interface IMentionedInputListener {
    boolean onMentionedInput(Conversation.ConversationType conversationType, String targetId);
}
