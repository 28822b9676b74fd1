/*
 * Conversation list adapter that switches every discussion conversation to REMIND_ONLY unread
 * reminding before the base adapter binds it. Other types, and view creation, pass through
 * SubConversationListAdapter unchanged.
 */
package cn.rongcloud.rce.ui.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.adapter.SubConversationListAdapter;
import io.rong.imlib.model.Conversation;

public class SubConversationAdapter extends SubConversationListAdapter {
    public SubConversationAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindView(View v, int position, UIConversation data) {
        if (data.getConversationType().equals(Conversation.ConversationType.DISCUSSION)) {
            // Set before super.bindView so that the base binding uses the changed remind type.
            data.setUnreadType(UIConversation.UnreadRemindType.REMIND_ONLY);
        }
        super.bindView(v, position, data);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup group) {
        return super.newView(context, position, group);
    }
}
