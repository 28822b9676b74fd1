// Stand-in for the IM SDK's UI kit: one row of the conversation list; gathered rows stand for all conversations of a type.
package io.rong.imkit.model;

import android.net.Uri;

import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

public class UIConversation {
    public enum UnreadRemindType {
        NO_REMIND, REMIND_WITH_COUNTING, REMIND_ONLY
    }

    private Conversation.ConversationType conversationType;
    private String targetId;
    private String title;
    private Uri portrait;
    private MessageContent latestContent;
    private long time;
    private int unreadCount;
    private boolean top;
    private boolean gathered;
    private UnreadRemindType unreadType = UnreadRemindType.REMIND_WITH_COUNTING;

    public static UIConversation obtain(Conversation conversation, boolean gathered) {
        UIConversation ui = new UIConversation();
        ui.conversationType = conversation.getConversationType();
        ui.targetId = conversation.getTargetId();
        ui.title = gathered ? conversation.getConversationTitle() : nameOf(conversation);
        ui.portrait = conversation.getPortraitUrl() == null ? null : Uri.parse(conversation.getPortraitUrl());
        ui.latestContent = conversation.getLatestMessage();
        ui.time = conversation.getSentTime();
        ui.unreadCount = conversation.getUnreadMessageCount();
        ui.top = conversation.isTop();
        ui.gathered = gathered;
        return ui;
    }

    /** The group's or the person's name from the app's providers (through the kit's cache), else the conversation's own title. */
    private static String nameOf(Conversation conversation) {
        String name = null;
        if (conversation.getConversationType() == Conversation.ConversationType.GROUP) {
            Group group = RongUserInfoManager.getInstance().getGroupInfo(conversation.getTargetId());
            name = group == null ? null : group.getName();
        } else {
            UserInfo user = RongUserInfoManager.getInstance().getUserInfo(conversation.getTargetId());
            name = user == null ? null : user.getName();
        }
        return name != null ? name : conversation.getConversationTitle();
    }

    /** Adds a conversation of the same type into a gathered row: its unread messages, and its news when newer. */
    public void merge(Conversation conversation) {
        unreadCount += conversation.getUnreadMessageCount();
        if (conversation.getSentTime() > time) {
            time = conversation.getSentTime();
            latestContent = conversation.getLatestMessage();
        }
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getConversationTargetId() {
        return targetId;
    }

    public String getUIConversationTitle() {
        return title;
    }

    public Uri getIconUrl() {
        return portrait;
    }

    public MessageContent getMessageContent() {
        return latestContent;
    }

    public long getUIConversationTime() {
        return time;
    }

    public int getUnReadMessageCount() {
        return unreadCount;
    }

    public boolean isTop() {
        return top;
    }

    public boolean getConversationGatherState() {
        return gathered;
    }

    public UnreadRemindType getUnReadType() {
        return unreadType;
    }

    public void setUnreadType(UnreadRemindType type) {
        unreadType = type;
    }
}
