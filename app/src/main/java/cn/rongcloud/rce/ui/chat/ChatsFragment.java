package cn.rongcloud.rce.ui.chat;

import android.content.Context;
import android.net.Uri;

import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

/**
 * The IM kit's conversation list for the given conversation types, each conversation on its own
 * row and drawn by the providers that ProviderConfig registers. Each time the list is drawn again
 * the unread listener hears the unread total of those types.
 */
public class ChatsFragment extends ConversationListFragment {
    private IUnreadMessageListener unreadMessageListener;
    private Conversation.ConversationType[] conversationTypes = new Conversation.ConversationType[0];

    public void setUnreadMessageListener(IUnreadMessageListener listener) {
        this.unreadMessageListener = listener;
    }

    public void initConversationList(Context context, Conversation.ConversationType[] types) {
        conversationTypes = types;
        Uri.Builder builder = Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon()
                .appendPath("conversationlist");
        for (Conversation.ConversationType type : types) {
            builder.appendQueryParameter(type.getName(), "false");
        }
        setUri(builder.build());
    }

    @Override
    public void refresh() {
        super.refresh();
        if (unreadMessageListener != null && RongIMClient.getInstance().getCurrentUserId() != null) {
            RongIMClient.getInstance().getUnreadCount(new RongIMClient.ResultCallback<Integer>() {
                @Override
                public void onSuccess(Integer count) {
                    unreadMessageListener.onCountChanged(count);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                }
            }, conversationTypes);
        }
    }

    public interface IUnreadMessageListener {
        void onCountChanged(int count);
    }
}
