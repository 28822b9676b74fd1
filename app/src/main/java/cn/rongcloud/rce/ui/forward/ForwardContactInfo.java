/*
 * Selected-contact entry used for forwarding that keeps its conversation type in its own field
 * instead of the one SelectedContactInfo manages; ForwardSelectGroupActivity fills one per checked
 * group, typed GROUP.
 */
package cn.rongcloud.rce.ui.forward;

import cn.rongcloud.rce.ui.group.SelectedContactInfo;

import io.rong.imlib.model.Conversation;

public class ForwardContactInfo extends SelectedContactInfo {
    private int portraitRes;
    private Conversation.ConversationType conversationType2;

    @Override
    public Conversation.ConversationType getConversationType() {
        return conversationType2;
    }

    @Override
    public void setMemberCount(int portraitRes) {
        super.setMemberCount(portraitRes);
    }

    @Override
    public void setConversationType(Conversation.ConversationType conversationType) {
        this.conversationType2 = conversationType;
    }
}
