/*
 * Adds a multi-select mode to the IM kit's conversation screen for forwarding or deleting several
 * messages, and also handles a group-dismissed prompt, group read-receipt details and text sending
 * with mentions. A long-press menu action registered in onViewCreated wires the forward and delete
 * buttons in a bar appended to the input extension, then enters select mode. enterSelectMode and
 * exitSelectMode switch the input row, that bar and the adapter flags together, and onResume
 * reapplies whichever mode selectModeActive records. Forward and delete both rebuild
 * selectedMessages from the adapter's checked items before acting.
 */
package cn.rongcloud.rce.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.GroupNoticeMessage;
import cn.rongcloud.rce.lib.message.GroupNotifyMessage;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.provider.ProviderConfig;
import cn.rongcloud.rce.ui.chat.adapter.RceMessageListAdapter;
import cn.rongcloud.rce.ui.forward.ForwardActivity;
import cn.rongcloud.rce.ui.forward.ForwardExtras;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.CannotForwardMessageDialog;
import cn.rongcloud.rce.ui.widget.PromptDialog;

import io.rong.imkit.R;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.RongMessageItemLongClickActionManager;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.mention.RongMentionManager;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.plugin.CombineLocationPlugin;
import io.rong.imkit.plugin.DefaultLocationPlugin;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imkit.widget.provider.MessageItemLongClickAction;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends ConversationFragment implements GroupTask.GroupActionObserver {

    /**
     * Notified as the last step of each entry into and exit from select mode, after the adapter
     * flags have been switched.
     */
    interface SelectModeListener {
        void onSelectModeEntered();

        void onSelectModeExited();
    }

    private RelativeLayout rootLayout;
    private RongExtension extension;
    private ListView listView;
    private RceMessageListAdapter messageAdapter;
    private UserType userType;
    /**
     * Scratch list refilled by collectCheckedMessages on every forward or delete click; on forward
     * the same list, after filtering, is put into the intent.
     */
    private ArrayList<Message> selectedMessages = new ArrayList<>();
    /**
     * Kept in a field so onDestroy can remove exactly this entry from the shared long-click action
     * manager.
     */
    private MessageItemLongClickAction longClickAction;
    /**
     * Set together with selectModeActive; selectModeActive is the flag onResume reads to decide
     * which mode to restore.
     */
    boolean inMultiSelect = false;
    public boolean selectModeActive = false;
    private LinearLayout moreActionLayout;
    private Button forwardButton;
    private Button deleteButton;
    private SelectModeListener selectModeListener;
    /**
     * One-shot flag: when true, the next enterSelectMode keeps the current check marks and then
     * resets it to false.
     */
    private boolean keepChecked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is used as a RelativeLayout; child 0 of its extension is the input row
        // that select mode hides and shows.
        rootLayout = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);
        extension = (RongExtension) rootLayout.findViewById(R.id.rc_extension);
        listView = (ListView) rootLayout.findViewById(cn.rongcloud.rce.R.id.rc_list);
        // Paired with the removal in onDestroy, so group callbacks reach this fragment only
        // between those two points.
        GroupTask.getInstance().addGroupActionObserver(this);
        selectedMessages = new ArrayList<>();
        // Inflated without a parent and appended to the extension; enterSelectMode and
        // exitSelectMode toggle its visibility.
        moreActionLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(cn.rongcloud.rce.R.layout.rce_moreaction_layout, null);
        extension.addView(moreActionLayout);
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // The manager is a singleton, so without this removal it would keep the action and the
        // listener that refers to this fragment.
        RongMessageItemLongClickActionManager.getInstance().removeMessageItemLongClickAction(longClickAction);
        super.onDestroy();
        GroupTask.getInstance().removeGroupActionObserver(this);
    }

    @Override
    public void onDismissed(final GroupNotifyMessage notifyMessage) {
        // The work is posted to the fragment's handler, and only if the fragment is not detached
        // when the callback arrives.
        if (isDetached()) return;
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                String targetId = extension.getTargetId();
                // Only a dismissal of the group open in this screen shows the prompt; other groups
                // are ignored.
                if (targetId != null && targetId.equals(notifyMessage.getGroupId())) {
                    PromptDialog dialog = PromptDialog.newInstance(getActivity(), getString(cn.rongcloud.rce.R.string.rce_group_dismissed));
                    dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onNegativeButtonClicked() {
                        }

                        @Override
                        public void onPositiveButtonClicked() {
                            getActivity().finish();
                        }
                    });
                    // The dialog cannot be cancelled, so the only way out is the positive button,
                    // which finishes the activity.
                    dialog.disableCancel();
                    dialog.setCancelable(false);
                    dialog.show();
                    if (getActivity() instanceof ChatActivity) {
                        ((ChatActivity) getActivity()).clearInput();
                    }
                }
            }
        });
    }

    @Override
    public void onReadReceiptStateClick(Message message) {
        // Read-receipt details open only for group conversations; a click in any other
        // conversation type does nothing.
        if (message.getConversationType() == Conversation.ConversationType.GROUP) {
            Intent intent = new Intent(getActivity(), ReadReceiptDetailActivity.class);
            intent.putExtra(Const.MESSAGE, message);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public MessageListAdapter onResolveAdapter(Context context) {
        // Kept so select mode, the forward and delete handlers and setListMode can drive this
        // adapter.
        messageAdapter = new RceMessageListAdapter(context);
        return messageAdapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the mode recorded before the pause, since the views are reconfigured each time
        // the fragment resumes.
        if (selectModeActive) {
            enterSelectMode();
        } else {
            exitSelectMode();
        }
    }

    @Override
    public void onSendToggleClick(View v, String text) {
        // Empty or whitespace-only text is logged and not sent.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
            RceLog.w("ChatFragment", "text is null");
        } else {
            TextMessage textMessage = TextMessage.obtain(text);
            MentionedInfo mentionedInfo = RongMentionManager.getInstance().onSendButtonClick();
            if (mentionedInfo != null) {
                // The literal id "ALL" in the mentioned list makes the mention type ALL, otherwise
                // PART; for example ["ALL", "u1"] gives ALL and ["u1"] gives PART.
                if (mentionedInfo.getMentionedUserIdList().contains("ALL")) {
                    mentionedInfo.setType(MentionedInfo.MentionedType.ALL);
                } else {
                    mentionedInfo.setType(MentionedInfo.MentionedType.PART);
                }
                textMessage.setMentionedInfo(mentionedInfo);
            }

            Message message = Message.obtain(getTargetId(), getConversationType(), textMessage);
            // Only failures are reported, as a no-connection toast whatever the error code.
            RongIM.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
                @Override
                public void onAttached(Message message) {
                }

                @Override
                public void onSuccess(Message message) {
                }

                @Override
                public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                    Toast.makeText(getActivity(), cn.rongcloud.rce.R.string.rc_network_no_connection, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ProviderConfig.MoreActionClickListener moreActionListener = new ProviderConfig.MoreActionClickListener() {
            //进入多选模式并且设置监听事件
            @Override
            public void onMoreActionClick(final UIMessage selectedMessage) {
                // The buttons are looked up each time the action runs and handed to the adapter
                // along with the listeners set below.
                forwardButton = (Button) moreActionLayout.findViewById(cn.rongcloud.rce.R.id.rc_forward_all);
                deleteButton = (Button) moreActionLayout.findViewById(cn.rongcloud.rce.R.id.rc_delete_all);
                messageAdapter.setActionButtons(forwardButton, deleteButton);

                // In robot conversations the extension is normally hidden; it is shown here so the
                // action bar inside it is visible, and exitSelectMode hides it again.
                if(userType!=null&& userType == UserType.ROBOT) {
                    //机器人会话中显示扩展栏，以便展示多选操作
                    extension.setVisibility(View.VISIBLE);
                }

                // Runs before the check below because enterSelectMode clears every check mark
                // unless keepChecked is set.
                enterSelectMode();
                //设定长按消息为多选模式起始消息
                selectedMessage.setChecked(true);

                forwardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean result = true;
                        // Walks from last to first so removing index i never shifts items still to
                        // be visited. It stops at the first message that cannot be forwarded,
                        // leaving result false. For example [text, recall] forwards one text
                        // message, while [text, voice] breaks at the voice message and shows the
                        // dialog.
                        collectCheckedMessages();
                        int i = selectedMessages.size()-1;
                        while (i >= 0) {
                            result = isForwardable(selectedMessages.get(i));
                            if(!result) {
                                break;
                            }
                            //去掉撤回消息
                            if(selectedMessages.get(i).getContent() instanceof RecallNotificationMessage) {
                                selectedMessages.remove(i);
                            } else if(selectedMessages.get(i).getContent() instanceof GroupNoticeMessage) {
                                //群公告消息转换成文本消息
                                TextMessage textMessage = TextMessage.obtain(((GroupNoticeMessage) selectedMessages.get(i).getContent()).getContent());
                                // A new message with the same target and conversation type
                                // replaces the group notice, carrying its content as plain text.
                                Message messageNew = Message.obtain(selectedMessages.get(i).getTargetId(), selectedMessages.get(i).getConversationType(), textMessage);
                                selectedMessages.set(i, messageNew);
                            }
                            i--;
                        }
                        // If every selected message was a recall notice, the list ends up empty
                        // and nothing happens.
                        if (selectedMessages.size() > 0) {
                            if (result) {
                                Intent forwardIntent = new Intent(getActivity(), ForwardActivity.class);
                                forwardIntent.putParcelableArrayListExtra(ForwardExtras.MESSAGE_LIST, selectedMessages);
                                forwardIntent.putExtra(ForwardExtras.SINGLE_TRANSMIT, false);
                                // Started from the host activity, so the result under request code
                                // 53 is delivered to the activity's onActivityResult.
                                getActivity().startActivityForResult(forwardIntent, 53);
                            } else {
                                new CannotForwardMessageDialog(getActivity()).show();
                            }
                        }
                    }
                });

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        collectCheckedMessages();
                        // The ids follow adapter order; deletion is passed no callback, and the
                        // mode is left right away without waiting for it.
                        int[] messageIds = new int[selectedMessages.size()];
                        for (int i = 0; i < messageIds.length; i++) {
                            messageIds[i] = selectedMessages.get(i).getMessageId();
                        }
                        IMTask.IMKitApi.deleteMessages(messageIds, null);
                        exitSelectMode();
                        // Always-scroll transcript mode makes the list jump to the bottom when the
                        // data changes after the deletion.
                        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    }
                });

                // Redraws the list so the new check mark and the select-mode rows appear.
                messageAdapter.notifyDataSetChanged();
            }
        };

        // 长按菜单中加入更多操作
        longClickAction = new MessageItemLongClickAction.Builder().title(getResources().getString(cn.rongcloud.rce.R.string.rce_more_operation)).actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
            @Override
            public boolean onMessageItemLongClick(Context context, UIMessage message) {
                // Returning true marks the long press as handled by this action.
                moreActionListener.onMoreActionClick(message);
                return true;
            }
        }).build();

        RongMessageItemLongClickActionManager.getInstance().addMessageItemLongClickAction(longClickAction);
    }

    //判断是否是可转发的消息
    private boolean isForwardable(Message selectedMessage) {
        // Voice messages and messages whose send failed or was cancelled are refused. A null
        // message, or a message with null content, counts as forwardable whatever its send status.
        if (selectedMessage != null) {
            MessageContent content = selectedMessage.getContent();
            if (content != null && (content instanceof VoiceMessage || selectedMessage.getSentStatus() == Message.SentStatus.FAILED || selectedMessage.getSentStatus() == Message.SentStatus.CANCELED)) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    //收集被选中的消息
    private void collectCheckedMessages() {
        // Cleared first so earlier clicks do not accumulate; the result keeps the adapter's
        // top-to-bottom order.
        selectedMessages.clear();
        for (int i = 0; i < messageAdapter.getCount(); i++) {
            UIMessage message = messageAdapter.getItem(i);
            if (message.isChecked()) {
                selectedMessages.add(message.getMessage());
            }
        }
    }

    private void enterSelectMode() {
        //keepChecked为true时不清除消息的被选状态
        if (!isKeepChecked()) {
            // Clears check marks left from an earlier selection, so each new selection starts
            // empty unless keepChecked was set.
            for (int i = 0; i < messageAdapter.getCount(); i++) {
                UIMessage message = messageAdapter.getItem(i);
                message.setChecked(false);
            }
        }
        setKeepChecked(false);

        //多选模式下，不显示输入框
        extension.getChildAt(0).setVisibility(View.GONE);
        // Both buttons start disabled on every entry.
        forwardButton.setEnabled(false);
        deleteButton.setEnabled(false);
        // Closes any open extension panel so the action bar is the only thing shown below the
        // list.
        extension.collapseExtension();
        moreActionLayout.setVisibility(View.VISIBLE);

        selectModeActive = true;
        messageAdapter.setMultiSelectMode(true);
        messageAdapter.notifyDataSetChanged();
        inMultiSelect = true;
        messageAdapter.setTouchSelectMode(true);
        //进入多选模式时回调
        if (selectModeListener != null) {
            selectModeListener.onSelectModeEntered();
        }
    }

    /**
     * Check marks are not cleared here; they are cleared on the next entry unless keepChecked is
     * set.
     */
    public void exitSelectMode() {
        /**
         *多选模式下不显示输入框，退出时需要把输入框显示出来，
         *但是robot的用户需要隐藏extension，保持robot的禁止输入的状态
         */
        if(userType!=null&& userType == UserType.ROBOT) {
            //机器人禁止输入框
            extension.setVisibility(View.GONE);
        }

        // The input row is shown even for robots, but there the whole extension is already hidden,
        // so it stays out of view.
        extension.getChildAt(0).setVisibility(View.VISIBLE);

        messageAdapter.setMultiSelectMode(false);
        moreActionLayout.setVisibility(View.GONE);
        selectModeActive = false;
        messageAdapter.notifyDataSetChanged();
        inMultiSelect = false;
        messageAdapter.setTouchSelectMode(false);
        //退出多选模式时回调
        if (selectModeListener != null) {
            selectModeListener.onSelectModeExited();
        }
    }

    public void collapseInputExtension() {
        if (extension != null) {
            extension.collapseExtension();
        }
    }

    public EditText getInputText() {
        return extension.getInputEditText();
    }

    public void setSelectModeListener(SelectModeListener selectModeListener) {
        this.selectModeListener = selectModeListener;
    }

    /**
     * 设置为true时，下次进入多选模式不清空被勾选的消息，进入后会重置为false
     */
    public void setKeepChecked(boolean keepChecked) {
        this.keepChecked = keepChecked;
    }

    /**
     * 替换定位插件
     */
    public void replaceLocationPlugin() {
        // Replaces only the first CombineLocationPlugin with a DefaultLocationPlugin at the same
        // index, editing the list returned by getPluginModules in place.
        List<IPluginModule> lst = extension.getPluginModules();
        for (int i = 0; i < lst.size(); i++) {
            if (lst.get(i) instanceof CombineLocationPlugin) {
                lst.remove(i);
                lst.add(i, new DefaultLocationPlugin());
                break;
            }
        }
    }

    public boolean isKeepChecked() {
        return keepChecked;
    }

    public void setListMode(int listMode) {
        // The value is passed unchanged to the adapter's setGroupMemberCount.
        messageAdapter.setGroupMemberCount(listMode);
    }

    public void setUserType(UserType userType) {
        // Read by select mode so that robot conversations go back to having no input when the mode
        // ends.
        this.userType = userType;
    }

    public void hideExtension() {
        extension.setVisibility(View.GONE);
    }
}
