/*
 * Shows a group announcement as a chat bubble. newView inflates the notice layout and tags it with
 * a ViewHolder. bindView picks the left or right bubble from the message direction and sets a
 * heading followed by the announcement. Announcements longer than 500 characters are set a moment
 * later on the view's handler, and the holder's boundText lets that delayed job check whether the
 * view was rebound in the meantime. getContentSummary gives a shortened, emoji-processed preview.
 */
package cn.rongcloud.rce.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.RceApp;
import cn.rongcloud.rce.lib.message.GroupNoticeMessage;

import io.rong.imkit.R;
import io.rong.imkit.emoticon.AndroidEmoji;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.AutoLinkTextView;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

/**
 * 群公告显示
 *
 */
@ProviderTag(messageContent = GroupNoticeMessage.class, showReadState = true)
public class GroupNoticeMessageItemProvider extends IContainerItemProvider.MessageProvider<GroupNoticeMessage> {
    private static final String TAG = "GroupNoticeMessageItemProvider";

    private static class ViewHolder {
        AutoLinkTextView message;
        /**
         * Text last bound to this view. The delayed job compares against it by reference to skip
         * stale updates after the view is reused.
         */
        String boundText;
    }

    @Override
    public void bindView(View v, int position, final GroupNoticeMessage content, UIMessage message) {
        final ViewHolder holder = (ViewHolder) v.getTag();
        if (message.getMessageDirection() == Message.MessageDirection.SEND) {
            holder.message.setBackgroundResource(R.drawable.rc_ic_bubble_right);
        } else {
            holder.message.setBackgroundResource(R.drawable.rc_ic_bubble_left);
        }
        final AutoLinkTextView textView = holder.message;
        // Cleared first so that a pending job from an earlier bind sees a mismatch even when the
        // new content is null, leaving the old text in place.
        holder.boundText = null;
        if (content.getContent() != null) {
            int length = content.getContent().length();
            // Two notice resource strings with a newline between them precede the announcement
            // content.
            final String text = RceApp.application.getString(cn.rongcloud.rce.R.string.rce_group_notice) + "\n" + RceApp.application.getString(cn.rongcloud.rce.R.string.rce_group_notice_all) + content.getContent();
            holder.boundText = text;
            // Over 500 characters, the text is set 50 ms later through the view's handler. With no
            // handler attached, or for shorter text, it is set at once.
            if (v.getHandler() != null && length > 500) {
                v.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This is a reference comparison, so only the string built in this very
                        // bind matches. A rebind in the meantime, even with equal text, cancels
                        // this update.
                        if (holder.boundText == text) {
                            textView.setText(text);
                        }
                    }
                }, 50);
            } else {
                textView.setText(text);
            }

        }
    }

    @Override
    public Spannable getContentSummary(GroupNoticeMessage data) {
        String str;
        // A null message or null content gives a null summary.
        if (data == null) {
            return null;
        }
        String content = data.getContent();
        if (content != null) {
            // The preview is cut to the first 100 characters before AndroidEmoji.ensure runs. A
            // 250-character notice yields its first 100.
            if (content.length() > 100) {
                content = content.substring(0, 100);
            }
            str = content;
            return new SpannableString(AndroidEmoji.ensure(str));
        }
        return null;
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(cn.rongcloud.rce.R.layout.rce_item_group_notice_message, null);
        ViewHolder holder = new ViewHolder();
        holder.message = (AutoLinkTextView) view.findViewById(cn.rongcloud.rce.R.id.rce_notice_text);
        view.setTag(holder);

        return view;
    }

    /**
     * Tapping a notice does nothing.
     */
    @Override
    public void onItemClick(View view, int i, GroupNoticeMessage groupNoticeMessage, UIMessage message) {

    }
}
