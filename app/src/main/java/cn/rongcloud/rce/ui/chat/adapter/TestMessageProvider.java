/*
 * Renders TestMessage items in a conversation as a left or right chat bubble and handles taps and
 * long presses on them. newView inflates the row and stores a ViewHolder as the view's tag.
 * bindView, onItemClick and onItemLongClick cast the generic MessageContent to TestMessage and
 * forward to bindMessageView, onMessageClick and showMessageMenu, which read that tag back, so
 * they expect a view built by newView. Link taps go first to any registered conversation listener
 * and otherwise open http links in the in-app web view. getContentSummary gives an emoji-processed
 * preview capped at 100 characters.
 */
package cn.rongcloud.rce.ui.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.ClipboardManager;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.rongcloud.rce.lib.message.TestMessage;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.emoticon.AndroidEmoji;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imkit.widget.AutoLinkTextView;
import io.rong.imkit.widget.ILinkClickListener;
import io.rong.imkit.widget.LinkTextViewMovementMethod;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

/**
 * TestMessage 消息的展示，支持链接点击和长按菜单（复制、删除、撤回）。
 */

@ProviderTag(messageContent = TestMessage.class, showReadState = true)
public class TestMessageProvider extends IContainerItemProvider.MessageProvider {

    @Override
    public View newView(Context context, ViewGroup group) {
        // Inflated with a null parent, so no parent layout parameters are applied. The text view
        // is looked up by the platform id text1, which the layout is expected to provide.
        View view = LayoutInflater.from(context).inflate(cn.rongcloud.rce.R.layout.rce_test_message_item_provider, null);

        ViewHolder holder = new ViewHolder();
        holder.textView = (AutoLinkTextView) view.findViewById(android.R.id.text1);

        // Keeping the holder as the tag lets later binds and the long-press menu reach the text
        // view without another lookup.
        view.setTag(holder);
        return view;
    }

    /**
     * SEND gets the right bubble and every other direction gets the left one. A new movement
     * method is installed on each bind so the link listener captures this row's view and message
     * rather than those of a recycled row.
     */
    public void bindMessageView(final View v, int position, final TestMessage content, final UIMessage message) {
        ViewHolder holder = (ViewHolder) v.getTag();

        if (message.getMessageDirection() == Message.MessageDirection.SEND) {
            holder.textView.setBackgroundResource(R.drawable.rc_ic_bubble_right);
        } else {
            holder.textView.setBackgroundResource(R.drawable.rc_ic_bubble_left);
        }

        holder.textView.setText(content.getContent());
        holder.textView.setMovementMethod(new LinkTextViewMovementMethod(new ILinkClickListener() {
            @Override
            public boolean onLinkClick(String link) {
                // A behavior listener, when present, takes precedence, and the click listener is
                // asked only when it is absent. A true result from whichever one ran ends handling
                // here.
                boolean result = false;
                RongIM.ConversationBehaviorListener listener = RongContext.getInstance().getConversationBehaviorListener();
                RongIM.ConversationClickListener listener1 = RongContext.getInstance().getConversationClickListener();

                if (listener != null) {
                    result = listener.onMessageLinkClick(v.getContext(), link);
                } else if (listener1 != null) {
                    result = listener1.onMessageLinkClick(v.getContext(), link, message.getMessage());
                }

                // With neither listener registered, result is still false, so control always
                // reaches the default link handling below.
                if ((listener != null || listener1 != null) && result)
                    return result;

                // Links whose lowercase form starts with http go to the web view action and count
                // as handled. Any other link, such as a mailto link, returns false.
                if (link.toLowerCase().startsWith("http") || link.toLowerCase().startsWith("https")) {
                    Intent intent = new Intent("io.rong.imkit.intent.action.webview");
                    // setPackage limits the implicit webview action to activities inside this app.
                    intent.setPackage(v.getContext().getPackageName());
                    intent.putExtra("url", link);
                    v.getContext().startActivity(intent);
                    result = true;
                }
                return result;
            }
        }));
    }

    @Override
    public Spannable getContentSummary(MessageContent data) {
        return buildContentSummary((TestMessage) data);
    }

    /**
     * Returns null for a null message or null content. Otherwise it keeps at most the first 100
     * characters and passes them through AndroidEmoji.ensure; for example, a 250-character text
     * keeps characters 0 to 99.
     */
    public Spannable buildContentSummary(TestMessage data) {
        if (data == null) {
            return null;
        }

        SpannableString contentSp = null;
        String content = data.getContent();

        if (content != null) {
            if (content.length() > 100) {
                content = content.substring(0, 100);
            }
            contentSp = new SpannableString(AndroidEmoji.ensure(content));
        }
        return contentSp;
    }

    public void onMessageClick(View v, int position, TestMessage content, UIMessage message) {

    }

    /**
     * Builds a two- or three-entry menu and maps the tapped index back to an action by position.
     * The order copy, delete, recall in items must therefore match the which checks in the
     * listener.
     */
    public void showMessageMenu(final View v, int position, final TestMessage content, final UIMessage message) {
        ViewHolder holder = (ViewHolder) v.getTag();
        String[] items;
        // If the pressed view is a TextView with spannable text, any selection left by the long
        // press is cleared before the dialog opens.
        if (v instanceof TextView) {
            CharSequence txt = ((TextView) v).getText();
            if (txt != null && txt instanceof Spannable) {
                Spannable text = (Spannable) txt;
                Selection.removeSelection(text);
            }
        }

        // Local time is shifted by the delta reported by RongIM so it can be compared with the
        // sent time. For example, a local 1,000,000 ms with a 5,000 ms delta gives 995,000 ms.
        long delta = RongIM.getInstance().getDeltaTime();
        long normalTime = System.currentTimeMillis() - delta;
        boolean isAllowRecall = true;

        // Messages that are still sending or that failed are never offered for recall.
        if (message.getSentStatus().equals(Message.SentStatus.SENDING) || message.getSentStatus().equals(Message.SentStatus.FAILED)) {
            isAllowRecall = false;
        }

        // If either resource is missing, the exception is printed and the setting stays false,
        // which alone rules out recall. The -1 interval would also fail the age check.
        int recallInterval = -1;
        boolean isAllowRecallSetting = false;
        try {
            isAllowRecallSetting = RongContext.getInstance().getResources().getBoolean(R.bool.rc_enable_message_recall);
            recallInterval = RongContext.getInstance().getResources().getInteger(R.integer.rc_message_recall_interval);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        // Recall is listed only when every condition holds: the message has been sent, recall is
        // enabled by resource, its age is within the interval (seconds times 1000 to match
        // milliseconds, so 120 s allows up to 120,000 ms), the current user sent it, and the
        // conversation is none of the five excluded types.
        if (isAllowRecall
                && isAllowRecallSetting
                && (normalTime - message.getSentTime()) <= recallInterval * 1000
                && message.getSenderUserId().equals(RongIM.getInstance().getCurrentUserId())
                && !message.getConversationType().equals(Conversation.ConversationType.CUSTOMER_SERVICE)
                && !message.getConversationType().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)
                && !message.getConversationType().equals(Conversation.ConversationType.PUBLIC_SERVICE)
                && !message.getConversationType().equals(Conversation.ConversationType.SYSTEM)
                && !message.getConversationType().equals(Conversation.ConversationType.CHATROOM)) {
            items = new String[]{
                    v.getContext().getResources().getString(io.rong.imkit.R.string.rc_dialog_item_message_copy),
                    v.getContext().getResources().getString(io.rong.imkit.R.string.rc_dialog_item_message_delete),
                    v.getContext().getResources().getString(R.string.rc_dialog_item_message_recall)};
        } else {
            items = new String[]{
                    v.getContext().getResources().getString(io.rong.imkit.R.string.rc_dialog_item_message_copy),
                    v.getContext().getResources().getString(io.rong.imkit.R.string.rc_dialog_item_message_delete)};
        }
        // Index 0 copies the text through the android.text ClipboardManager, 1 deletes the local
        // message by id with no callback, and 2 recalls it with push content from getPushContent.
        // Index 2 exists only in the three-entry menu.
        OptionsPopupDialog.newInstance(v.getContext(), items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
            @Override
            public void onOptionsItemClicked(int which) {
                // POST_ACTION_COPY
                if (which == 0) {
                    ClipboardManager clipboard = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(content.getContent());
                    // POST_ACTION_DELETE
                } else if (which == 1) {
                    RongIM.getInstance().deleteMessages(new int[]{message.getMessageId()}, null);
                    // POST_ACTION_RECALL
                } else if (which == 2) {
                    RongIM.getInstance().recallMessage(message.getMessage(), getPushContent(v.getContext(), message));
                }
            }
        }).show();
    }

    private static class ViewHolder {
        AutoLinkTextView textView;
    }

    /**
     * The cast relies on this provider receiving only TestMessage content, as declared in its
     * ProviderTag.
     */
    @Override
    public void bindView(View v, int position, MessageContent data, UIMessage message) {
        bindMessageView(v, position, (TestMessage) data, message);
    }

    @Override
    public void onItemClick(View view, int position, MessageContent content, UIMessage message) {
        onMessageClick(view, position, (TestMessage) content, message);
    }

    @Override
    public void onItemLongClick(View view, int position, MessageContent content, UIMessage message) {
        showMessageMenu(view, position, (TestMessage) content, message);
    }
}
