// Stand-in for the IM SDK's UI kit: draws a conversation row (portrait, title, latest message, time, unread mark) from the user and group info caches.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.utils.RongDateUtils;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

public class DefaultConversationProvider implements IContainerItemProvider.ConversationProvider<UIConversation> {
    @Override
    public View newView(Context context, ViewGroup group) {
        return LayoutInflater.from(context).inflate(R.layout.rc_item_conversation, group, false);
    }

    @Override
    public void bindView(View v, int position, final UIConversation data) {
        final Context context = v.getContext();
        AsyncImageView portrait = v.findViewById(R.id.rc_left);
        TextView title = v.findViewById(R.id.rc_conversation_title);
        TextView content = v.findViewById(R.id.rc_conversation_content);
        TextView time = v.findViewById(R.id.rc_conversation_time);
        TextView unread = v.findViewById(R.id.rc_unread_message);
        if (data.getConversationGatherState()) {
            title.setText(context.getString(R.string.rc_conversation_gathered, data.getConversationType().getName()));
            portrait.setAvatar(null, 0);
        } else {
            boolean group = data.getConversationType() == Conversation.ConversationType.GROUP;
            String name = group ? groupName(data.getConversationTargetId()) : getTitle(data.getConversationTargetId());
            title.setText(!TextUtils.isEmpty(name) ? name
                    : !TextUtils.isEmpty(data.getUIConversationTitle()) ? data.getUIConversationTitle() : data.getConversationTargetId());
            Uri uri = group ? groupPortrait(data.getConversationTargetId()) : getPortraitUri(data.getConversationTargetId());
            portrait.setAvatar(uri != null ? uri : data.getIconUrl());
        }
        content.setText(getSummary(data));
        time.setText(data.getUIConversationTime() > 0 ? RongDateUtils.getConversationListFormatDate(data.getUIConversationTime(), context) : "");
        int count = data.getUnReadMessageCount();
        if (count > 0 && data.getUnReadType() == UIConversation.UnreadRemindType.REMIND_WITH_COUNTING) {
            unread.setText(count > 99 ? "99+" : String.valueOf(count));
            unread.setVisibility(View.VISIBLE);
        } else if (count > 0 && data.getUnReadType() == UIConversation.UnreadRemindType.REMIND_ONLY) {
            unread.setText("\u2022");
            unread.setVisibility(View.VISIBLE);
        } else {
            unread.setVisibility(View.GONE);
        }
        portrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RongIM.ConversationListBehaviorListener listener = RongContext.getInstance().getConversationListBehaviorListener();
                if (listener != null) {
                    listener.onConversationPortraitClick(context, data.getConversationType(), data.getConversationTargetId());
                }
            }
        });
    }

    /** The latest message as its message provider sums it up. */
    @Override
    @SuppressWarnings("unchecked")
    public Spannable getSummary(UIConversation data) {
        MessageContent latest = data.getMessageContent();
        if (latest == null) {
            return new SpannableString("");
        }
        MessageProvider provider = RongContext.getInstance().getMessageTemplate(latest.getClass());
        Spannable summary = provider == null ? null : provider.getContentSummary(latest);
        return summary != null ? summary : new SpannableString(RongContext.getInstance().getString(R.string.rc_message_unknown));
    }

    @Override
    public String getTitle(String targetId) {
        UserInfo user = RongUserInfoManager.getInstance().getUserInfo(targetId);
        return user == null ? null : user.getName();
    }

    @Override
    public Uri getPortraitUri(String targetId) {
        UserInfo user = RongUserInfoManager.getInstance().getUserInfo(targetId);
        return user == null ? null : user.getPortraitUri();
    }

    private String groupName(String groupId) {
        Group group = RongUserInfoManager.getInstance().getGroupInfo(groupId);
        return group == null ? null : group.getName();
    }

    private Uri groupPortrait(String groupId) {
        Group group = RongUserInfoManager.getInstance().getGroupInfo(groupId);
        return group == null ? null : group.getPortraitUri();
    }
}
