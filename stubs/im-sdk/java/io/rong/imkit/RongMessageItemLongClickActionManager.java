// Stand-in for the IM SDK's UI kit: the long-press menu entries of messages, with the kit's own copy and delete.
package io.rong.imkit;

import android.content.ClipboardManager;
import android.content.Context;

import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.MessageItemLongClickAction;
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
