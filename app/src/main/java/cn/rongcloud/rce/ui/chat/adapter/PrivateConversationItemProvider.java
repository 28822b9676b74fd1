package cn.rongcloud.rce.ui.chat.adapter;

import io.rong.imkit.model.ConversationProviderTag;
import io.rong.imkit.widget.provider.DefaultConversationProvider;

/**
 * 会话列表：单聊会话
 */
@ConversationProviderTag(conversationType = "private")
public class PrivateConversationItemProvider extends DefaultConversationProvider {
}
