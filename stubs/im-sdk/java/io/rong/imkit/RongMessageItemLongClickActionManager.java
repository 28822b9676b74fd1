// Stand-in for the IM SDK's UI kit: the long-press menu entries of messages, with the kit's own copy, delete and recall.
package io.rong.imkit;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;

import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imkit.widget.provider.MessageItemLongClickAction;
import io.rong.imlib.model.Message;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

public class RongMessageItemLongClickActionManager {
    private static final RongMessageItemLongClickActionManager INSTANCE = new RongMessageItemLongClickActionManager();
    private final List<MessageItemLongClickAction> actions = new ArrayList<>();

    private RongMessageItemLongClickActionManager() {
        actions.add(new MessageItemLongClickAction.Builder().titleResId(R.string.rc_dialog_item_message_copy)
                .showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UIMessage message) {
                        return message.getContent() instanceof TextMessage;
                    }
                }).actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, UIMessage message) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(((TextMessage) message.getContent()).getContent());
                        return true;
                    }
                }).build());
        actions.add(new MessageItemLongClickAction.Builder().titleResId(R.string.rc_dialog_item_message_delete)
                .actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, UIMessage message) {
                        RongIM.getInstance().deleteMessages(new int[]{message.getMessageId()}, null);
                        return true;
                    }
                }).build());
        actions.add(new MessageItemLongClickAction.Builder().titleResId(R.string.rc_dialog_item_message_recall)
                .showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UIMessage message) {
                        return canRecall(message);
                    }
                }).actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, UIMessage message) {
                        IContainerItemProvider.MessageProvider provider =
                                RongContext.getInstance().getMessageTemplate(message.getContent().getClass());
                        RongIM.getInstance().recallMessage(message.getMessage(),
                                provider == null ? "" : provider.getPushContent(context, message));
                        return true;
                    }
                }).build());
    }

    /** Only the sender's own sent message, with recall on, within the recall interval (seconds). */
    private static boolean canRecall(UIMessage message) {
        Resources res = RongContext.getInstance().getResources();
        long now = System.currentTimeMillis() - RongIM.getInstance().getDeltaTime();
        return message.getMessageDirection() == Message.MessageDirection.SEND
                && message.getSentStatus() != Message.SentStatus.SENDING
                && message.getSentStatus() != Message.SentStatus.FAILED
                && !(message.getContent() instanceof RecallNotificationMessage)
                && res.getBoolean(R.bool.rc_enable_message_recall)
                && now - message.getSentTime() <= res.getInteger(R.integer.rc_message_recall_interval) * 1000L
                && RongIM.getInstance().getCurrentUserId() != null
                && RongIM.getInstance().getCurrentUserId().equals(message.getSenderUserId());
    }

    public static RongMessageItemLongClickActionManager getInstance() {
        return INSTANCE;
    }

    public void addMessageItemLongClickAction(MessageItemLongClickAction action) {
        actions.add(action);
    }

    /** An index past the end appends. */
    public void addMessageItemLongClickAction(MessageItemLongClickAction action, int index) {
        actions.add(Math.min(index, actions.size()), action);
    }

    public void removeMessageItemLongClickAction(MessageItemLongClickAction action) {
        actions.remove(action);
    }

    public List<MessageItemLongClickAction> getMessageItemLongClickActions(UIMessage message) {
        List<MessageItemLongClickAction> shown = new ArrayList<>();
        for (MessageItemLongClickAction action : actions) {
            if (action.filter(message)) {
                shown.add(action);
            }
        }
        return shown;
    }
}
