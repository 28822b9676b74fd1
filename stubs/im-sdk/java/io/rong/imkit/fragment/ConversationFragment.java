// Stand-in for the IM SDK's UI kit conversation screen: the messages of one conversation, drawn by the registered providers through the message list adapter, over the input that sends text through the core.
package io.rong.imkit.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import io.rong.imkit.IExtensionClickListener;
import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.mention.RongMentionManager;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.ReadReceiptInfo;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ConversationFragment extends UriFragment implements IExtensionClickListener, MessageListAdapter.OnItemHandlerListener,
        RongContext.MessageObserver {
    private static final int HISTORY_COUNT = 50;
    private static final long TYPING_INTERVAL = 6000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable userInfoObserver = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
        }
    };
    private Conversation.ConversationType conversationType;
    private String targetId;
    private MessageListAdapter adapter;
    private ListView listView;
    private RongExtension extension;
    private long lastTypingSent = -TYPING_INTERVAL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rc_fr_conversation, container, false);
        Uri uri = getUri();
        conversationType = Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.US));
        targetId = uri.getQueryParameter("targetId");
        listView = view.findViewById(R.id.rc_list);
        extension = view.findViewById(R.id.rc_extension);
        adapter = onResolveAdapter(getActivity());
        adapter.setOnItemHandlerListener(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
                    loadOlder();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        extension.setConversation(this, conversationType, targetId);
        extension.setExtensionClickListener(this);
        RongContext.getInstance().addMessageObserver(this);
        RongUserInfoManager.getInstance().addObserver(userInfoObserver);
        loadHistory();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        clearUnread();
    }

    @Override
    public void onDestroyView() {
        RongContext.getInstance().removeMessageObserver(this);
        RongUserInfoManager.getInstance().removeObserver(userInfoObserver);
        super.onDestroyView();
    }

    public MessageListAdapter onResolveAdapter(Context context) {
        return new MessageListAdapter(context);
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public Handler getHandler() {
        return handler;
    }

    private boolean connected() {
        return RongIMClient.getInstance().getCurrentUserId() != null;
    }

    /**
     * Shows the latest messages; opened at a message (the "indexMessageTime" extra of
     * startConversation), it reads back far enough to show that message and scrolls to it.
     */
    private void loadHistory() {
        adapter.clear();
        long indexTime = getActivity().getIntent().getLongExtra("indexMessageTime", 0);
        int selection = -1;
        if (connected()) {
            List<Message> history = new ArrayList<>();
            List<Message> page = RongIMClient.getInstance().getHistoryMessages(conversationType, targetId, -1, HISTORY_COUNT);
            history.addAll(page);
            while (indexTime > 0 && page.size() == HISTORY_COUNT && history.get(history.size() - 1).getSentTime() > indexTime) {
                page = RongIMClient.getInstance().getHistoryMessages(conversationType, targetId,
                        history.get(history.size() - 1).getMessageId(), HISTORY_COUNT);
                history.addAll(page);
            }
            for (int i = history.size() - 1; i >= 0; i--) {
                if (selection < 0 && indexTime > 0 && history.get(i).getSentTime() >= indexTime) {
                    selection = adapter.getCount();
                }
                adapter.add(UIMessage.obtain(history.get(i)));
            }
        }
        adapter.notifyDataSetChanged();
        listView.setSelection(selection >= 0 ? selection : adapter.getCount() - 1);
    }

    /** Scrolled to the top: the page of messages before the first one shown goes above it. */
    private void loadOlder() {
        if (!connected() || adapter.getCount() == 0) {
            return;
        }
        List<Message> older = RongIMClient.getInstance().getHistoryMessages(conversationType, targetId,
                adapter.getItem(0).getMessageId(), HISTORY_COUNT);
        for (Message message : older) {
            adapter.add(UIMessage.obtain(message), 0);
        }
        adapter.notifyDataSetChanged();
        listView.setSelection(older.size());
    }

    /**
     * Marks the conversation read: unread count cleared and, where read receipts are on, the peer
     * of a private chat told up to which message, and the group members' pending requests answered.
     */
    private void clearUnread() {
        if (!connected()) {
            return;
        }
        RongIMClient.getInstance().clearMessagesUnreadStatus(conversationType, targetId, null);
        if (!RongContext.getInstance().isReadReceiptConversationType(conversationType)) {
            return;
        }
        long lastReceived = 0;
        List<Message> requested = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Message message = adapter.getItem(i).getMessage();
            if (message.getMessageDirection() == Message.MessageDirection.RECEIVE) {
                lastReceived = Math.max(lastReceived, message.getSentTime());
                ReadReceiptInfo info = message.getReadReceiptInfo();
                if (info != null && info.isReadReceiptMessage() && !info.hasRespond()) {
                    info.setHasRespond(true);
                    requested.add(message);
                }
            }
        }
        if (conversationType == Conversation.ConversationType.PRIVATE && lastReceived > 0) {
            RongIMClient.getInstance().sendReadReceiptMessage(conversationType, targetId, lastReceived);
        } else if (!requested.isEmpty()) {
            RongIMClient.getInstance().sendReadReceiptResponse(conversationType, targetId, requested, null);
        }
    }

    private boolean isMine(Message message) {
        return message.getConversationType() == conversationType && targetId.equals(message.getTargetId());
    }

    /** A message of this conversation is shown, in place when it is already listed. */
    @Override
    public void onMessage(Message message) {
        if (!isMine(message)) {
            return;
        }
        int position = -1;
        for (int i = 0; i < adapter.getCount() && message.getMessageId() > 0; i++) {
            if (adapter.getItem(i).getMessageId() == message.getMessageId()) {
                position = i;
                break;
            }
        }
        if (position >= 0) {
            adapter.getItem(position).setMessage(message);
        } else {
            adapter.add(UIMessage.obtain(message));
            if (message.getMessageDirection() == Message.MessageDirection.RECEIVE && isResumed()) {
                clearUnread();
            }
        }
        adapter.notifyDataSetChanged();
        listView.setSelection(adapter.getCount() - 1);
    }

    @Override
    public void onDeleted(int[] messageIds) {
        for (int id : messageIds) {
            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                if (adapter.getItem(i).getMessageId() == id) {
                    adapter.remove(i);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCleared(Conversation.ConversationType type, String targetId) {
        if (type == conversationType && this.targetId.equals(targetId)) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConversationChanged(Conversation.ConversationType type, String targetId) {
    }

    /** Sent messages are read again from the store, keeping their check marks. */
    @Override
    public void onReadReceipt(Conversation.ConversationType type, String targetId) {
        if (type != conversationType || !this.targetId.equals(targetId)) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            UIMessage item = adapter.getItem(i);
            if (item.getMessageDirection() == Message.MessageDirection.SEND && item.getMessageId() > 0) {
                Message stored = RongIMClient.getInstance().getMessage(item.getMessageId());
                if (stored != null) {
                    item.setMessage(stored);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onReadReceiptRequest(Conversation.ConversationType type, String targetId, String messageUId) {
        if (type != conversationType || !this.targetId.equals(targetId)) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Message message = adapter.getItem(i).getMessage();
            if (messageUId.equals(message.getUId())) {
                ReadReceiptInfo info = message.getReadReceiptInfo() == null ? new ReadReceiptInfo() : message.getReadReceiptInfo();
                info.setIsReadReceiptMessage(true);
                message.setReadReceiptInfo(info);
            }
        }
        if (isResumed()) {
            clearUnread();
        }
    }

    /** Sends the text with the mentions still in it; blank text is not sent. */
    @Override
    public void onSendToggleClick(View v, String text) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
            return;
        }
        TextMessage content = TextMessage.obtain(text);
        MentionedInfo mentionedInfo = RongMentionManager.getInstance().onSendButtonClick();
        if (mentionedInfo != null) {
            content.setMentionedInfo(mentionedInfo);
        }
        RongIM.getInstance().sendMessage(Message.obtain(targetId, conversationType, content), null, null,
                (IRongCallback.ISendMessageCallback) null);
    }

    /** Tapping the warning of a failed message sends it again. */
    @Override
    public void onWarningViewClick(int position, Message data, View v) {
        RongIM.getInstance().deleteMessages(new int[]{data.getMessageId()}, null);
        RongIM.getInstance().sendMessage(Message.obtain(targetId, conversationType, data.getContent()), null, null,
                (IRongCallback.ISendMessageCallback) null);
    }

    @Override
    public void onReadReceiptStateClick(Message message) {
    }

    /** Live location sharing does not exist here. */
    public boolean isLocationSharing() {
        return false;
    }

    public void showQuitLocationSharingDialog(final Activity activity) {
        new AlertDialog.Builder(activity).setMessage(R.string.rc_location_sharing_quit)
                .setNegativeButton(R.string.rc_cancel, null)
                .setPositiveButton(R.string.rc_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).show();
    }

    /** True when the back key only closed the input's board. */
    public boolean onBackPressed() {
        if (extension != null && extension.isExtensionExpanded()) {
            extension.collapseExtension();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        extension.onActivityPluginResult(requestCode, resultCode, data);
    }

    /**
     * Picked images are dropped in this stub, whereas the kit's conversation screen sends each one
     * as an image message.
     */
    @Override
    public void onImageResult(List<Uri> selectedImages, boolean origin) {
    }

    /**
     * A picked location is dropped in this stub, whereas the kit's conversation screen sends it as
     * a location message.
     */
    @Override
    public void onLocationResult(double lat, double lng, String poi, Uri thumb) {
    }

    @Override
    public void onSwitchToggleClick(View v, ViewGroup inputBoard) {
    }

    /**
     * Holding the voice button records nothing in this stub, whereas the kit records while the
     * button is held and sends the recording as a voice message.
     */
    @Override
    public void onVoiceInputToggleTouch(View v, MotionEvent event) {
    }

    @Override
    public void onEmoticonToggleClick(View v, ViewGroup emotionBoard) {
    }

    @Override
    public void onPluginToggleClick(View v, ViewGroup extensionBoard) {
    }

    @Override
    public void onMenuClick(int root, int sub) {
    }

    @Override
    public void onEditTextClick(EditText editText) {
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onExtensionCollapsed() {
    }

    @Override
    public void onExtensionExpanded(int h) {
        listView.setSelection(adapter.getCount() - 1);
    }

    @Override
    public void onPluginClicked(IPluginModule pluginModule, int position) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /** While text is typed in a private chat, the peer hears of it, at most every six seconds. */
    @Override
    public void afterTextChanged(Editable s) {
        long now = SystemClock.elapsedRealtime();
        if (s.length() > 0 && conversationType == Conversation.ConversationType.PRIVATE && connected() && now - lastTypingSent > TYPING_INTERVAL) {
            lastTypingSent = now;
            RongIMClient.getInstance().sendTypingStatus(conversationType, targetId, "RC:TxtMsg");
        }
    }
}
