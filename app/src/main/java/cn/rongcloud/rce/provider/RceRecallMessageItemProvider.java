/*
 * Renders recall notifications as centred text rows in a chat list and supplies their summary
 * text. getContentSummary and bindView build the same kind of sentence: a fixed "you recalled"
 * string when the operator is the current user, otherwise a display name followed by the "recalled
 * a message" string. newView stores a ViewHolder in the row's tag and bindView reads it back, so
 * bindView expects a view made by newView. In group conversations bindView tries the group
 * nickname first, then the user name, then the raw operator id.
 */
package cn.rongcloud.rce.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.widget.provider.RecallMessageItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;
import io.rong.message.RecallNotificationMessage;

/**
 * Recall rows are drawn centred with no portrait, no sender-name prefix on the summary, and no
 * warning or progress indicator.
 */
@ProviderTag(messageContent = RecallNotificationMessage.class, showPortrait = false, centerInHorizontal = true, showSummaryWithName = false, showWarning = false, showProgress = false)
public class RceRecallMessageItemProvider extends RecallMessageItemProvider {
    /**
     * Holds the looked-up TextView so that bindView does not search the row's views on every bind.
     */
    private static class ViewHolder {
        TextView contentTextView;
    }

    @Override
    public Spannable getContentSummary(RecallNotificationMessage data) {
        // Stays null when data is null or the operator id is empty, and null is then returned
        // instead of a Spannable.
        String content = null;
        if (data != null && !TextUtils.isEmpty(data.getOperatorId())) {
            if (data.getOperatorId().equals(RongIM.getInstance().getCurrentUserId())) {
                content = RongContext.getInstance().getString(R.string.rc_you_recalled_a_message);
            } else {
                UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(data.getOperatorId());
                // The user cache name is used when present, otherwise the id. For example,
                // operator "u42" with no cached info gives "u42" followed by the recalled string.
                content = (userInfo != null && userInfo.getName() != null ? userInfo.getName() : data.getOperatorId()) +
                        RongContext.getInstance().getString(R.string.rc_recalled_a_message);

            }
        }
        return content == null ? null : new SpannableString(content);
    }

    @Override
    public View newView(Context context, ViewGroup parent) {
        // Uses the shared information-notification layout; its rc_msg text view carries the whole
        // sentence.
        View view = LayoutInflater.from(context).inflate(R.layout.rc_item_information_notification_message, null);
        ViewHolder holder = new ViewHolder();
        holder.contentTextView = (TextView) view.findViewById(R.id.rc_msg);
        // Lets link spans in the text respond to taps.
        holder.contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, int position, RecallNotificationMessage content, UIMessage message) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // When either argument is null, the row's text is left unchanged.
        if (content != null && message != null) {
            String contentStr = null;
            if (content.getOperatorId().equals(RongIM.getInstance().getCurrentUserId())) {
                contentStr = RongContext.getInstance().getString(R.string.rc_you_recalled_a_message);
            } else {
                UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(content.getOperatorId());
                // Only group conversations consult the per-group nickname, keyed by the group
                // target id and the operator id.
                if (message.getConversationType() == Conversation.ConversationType.GROUP) {
                    GroupUserInfo groupUserInfo = RongUserInfoManager.getInstance().getGroupUserInfo(message.getTargetId(), content.getOperatorId());
                    // An empty nickname counts as absent and falls through to the user name, then
                    // to the operator id.
                    if (groupUserInfo != null && !TextUtils.isEmpty(groupUserInfo.getNickname())) {
                        contentStr = groupUserInfo.getNickname() + RongContext.getInstance().getString(R.string.rc_recalled_a_message);
                    } else {
                        if (userInfo != null && userInfo.getName() != null) {
                            contentStr = userInfo.getName() + RongContext.getInstance().getString(R.string.rc_recalled_a_message);
                        } else {
                            contentStr = content.getOperatorId() + RongContext.getInstance().getString(R.string.rc_recalled_a_message);
                        }
                    }
                } else {
                    if (userInfo != null && userInfo.getName() != null) {
                        contentStr = userInfo.getName() + RongContext.getInstance().getString(R.string.rc_recalled_a_message);
                    } else {
                        contentStr = content.getOperatorId() + RongContext.getInstance().getString(R.string.rc_recalled_a_message);
                    }
                }
            }
            holder.contentTextView.setText(contentStr);
        }
    }

    /**
     * Tapping a recall row does nothing.
     */
    @Override
    public void onItemClick(View view, int position, RecallNotificationMessage content, UIMessage message) {
    }

    /**
     * Long-pressing a recall row does nothing.
     */
    @Override
    public void onItemLongClick(View view, int position, RecallNotificationMessage content, UIMessage message) {
    }
}
