/*
 * Shows the settings of one conversation, identified by the type and target ID passed in the
 * intent. The pin and mute switches are first set from stored conversation info. Only after that,
 * or after a failed load, are listeners bound, so the initial state sends no update. A toggle asks
 * the conversation task to save the change and updates the IM kit only on a true result. The clear
 * action asks for confirmation before deleting local and remote messages, and the file row opens
 * the conversation's file list.
 */
package cn.rongcloud.rce.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.ConversationTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.ConversationInfo;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.file.FileListActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.ListItemSwitchButton;
import cn.rongcloud.rce.ui.widget.PromptDialog;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

/**
 * 会话详情
 */
public class ChatDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Both fields are set in onCreate and read by every handler below.
     */
    public Conversation.ConversationType conversationType;
    public String targetId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing type extra falls back to 0, which is passed to setValue as is.
        conversationType = Conversation.ConversationType.setValue(intent.getIntExtra(Const.CONVERSATION_TYPE, 0));
        targetId = intent.getStringExtra(Const.TARGET_ID);
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        // Hides the action bar's option button; only the title is shown.
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(getResources().getString(R.string.rce_chat_title));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No request is handled here beyond the superclass.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Relies on onCreate having set conversationType and targetId; a null type would throw at the
     * equals call.
     */
    public void initViews() {
        final ListItemSwitchButton topSwitch = (ListItemSwitchButton) findViewById(R.id.setChatTop);
        final ListItemSwitchButton muteSwitch = (ListItemSwitchButton) findViewById(R.id.setChatNotifyState);

        findViewById(R.id.clearChatMessage).setOnClickListener(this);
        findViewById(R.id.itv_msg_file).setOnClickListener(this);

        if (conversationType.equals(Conversation.ConversationType.PRIVATE)) {
            // The save-to-contact row is hidden for private chats only.
            findViewById(R.id.saveToContact).setVisibility(View.GONE);
        }

        // Loads asynchronously; the switches are bound in both the success and the failure paths.
        ConversationTask.getInstance().getConversationInfo(conversationType, targetId, new SimpleResultCallback() {
            public void applyConversationInfo(ConversationInfo conversationInfo) {
                if (conversationInfo != null) {
                    if (conversationInfo.isTop()) {
                        // Set before any listener is bound, so showing the stored state does not
                        // send a pin or mute request.
                        topSwitch.setCheckedImmediately(true);
                    }
                    if (conversationInfo.isMute()) {
                        muteSwitch.setCheckedImmediately(true);
                    }
                }
                bindTopSwitch(topSwitch);
                bindMuteSwitch(muteSwitch);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                // After a failed load the switches stay unchecked but are still bound, so the user
                // can change them.
                bindTopSwitch(topSwitch);
                bindMuteSwitch(muteSwitch);
                super.onFailOnUiThread(errorCode);
            }

            @Override
            public void onSuccessOnUiThread(Object result) {
                applyConversationInfo((ConversationInfo) result);
            }
        });
    }

    private void bindTopSwitch(ListItemSwitchButton topSwitch) {
        topSwitch.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // The server-side change comes first; the local IM kit is pinned only when the
                // callback reports true.
                ConversationTask.getInstance().setConversationTop(conversationType, targetId, isChecked, new BooleanResultCallback() {
                    @Override
                    public void onTrueOnUiThread() {
                        applyTopState(isChecked);
                    }
                });
            }
        });
    }

    private void applyTopState(boolean isTop) {
        // A null callback means the IM kit's result is ignored.
        IMTask.IMKitApi.setConversationToTop(conversationType, targetId, isTop, null);
    }

    private void bindMuteSwitch(ListItemSwitchButton muteSwitch) {
        muteSwitch.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Mirrors the pin switch: the local notification state changes only after the
                // conversation task reports true.
                ConversationTask.getInstance().setConversationMuteStatus(conversationType, targetId, isChecked, new BooleanResultCallback() {
                    @Override
                    public void onTrueOnUiThread() {
                        applyNotifyState(isChecked);
                    }
                });
            }
        });
    }

    private void applyNotifyState(boolean isNotifyState) {
        Conversation.ConversationNotificationStatus status;
        // A checked mute switch maps to DO_NOT_DISTURB, an unchecked one to NOTIFY.
        if (isNotifyState) {
            status = Conversation.ConversationNotificationStatus.DO_NOT_DISTURB;
        } else {
            status = Conversation.ConversationNotificationStatus.NOTIFY;
        }
        IMTask.IMKitApi.setConversationNotificationStatus(conversationType, targetId, status, null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clearChatMessage) {
            // The dialog has an empty title, the prompt text as its message, and a
            // warning-coloured clear button.
            PromptDialog dialog = PromptDialog.newInstance(v.getContext(),
                    "",
                    getString(R.string.rce_clean_chat_message),
                    getString(R.string.rce_clear));
            dialog.setPositiveTextColor(getResources().getColor(R.color.rce_prompt_dialog_warning_button_color));
            dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    IMTask.IMKitApi.clearMessages(conversationType, targetId, new RongIMClient.ResultCallback() {
                                        @Override
                                        public void onSuccess(Object o) {
                                            // The success toast shows only when the result is
                                            // true; no toast shows otherwise.
                                            if ((Boolean) o) {
                                                Toast.makeText(ChatDetailActivity.this, R.string.rce_clean_chat_message_success, Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onError(RongIMClient.ErrorCode errorCode) {
                                            Toast.makeText(ChatDetailActivity.this, getString(R.string.rce_clean_chat_message_failed), Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                    // 同时清空服务器历史记录
                                    RongIMClient.getInstance().cleanRemoteHistoryMessages(conversationType, targetId, System.currentTimeMillis(), null);
                                }

                                @Override
                                public void onNegativeButtonClicked() {

                                }
                            }).show();
        } else if (v.getId() == R.id.itv_msg_file) {
            // 跳转到会话文件页面
            Intent intent = new Intent(this, FileListActivity.class);
            // Passes on the same two extras this screen received, with the type as its int value
            // to match how onCreate decodes it.
            intent.putExtra(Const.TARGET_ID, targetId);
            intent.putExtra(Const.CONVERSATION_TYPE, conversationType.getValue());
            startActivity(intent);
        }
    }
}
