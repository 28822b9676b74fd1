package cn.rongcloud.rce.ui.chat.adapter;

import io.rong.imkit.model.ConversationProviderTag;
import io.rong.imkit.widget.provider.DefaultConversationProvider;

/**
 * 会话列表：群组会话
 */
@ConversationProviderTag(conversationType = "group")
public class GroupConversationItemProvider extends DefaultConversationProvider {
}
