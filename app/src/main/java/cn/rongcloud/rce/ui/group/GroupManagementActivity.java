/*
 * Manages a group's settings for its owner: the join-verification switch, mute, owner transfer and
 * dismissing the group, plus a dissolution switch shown only when the is_air_group extra is true.
 * onCreate reads the group id and that flag from the Intent, registers with EventBus and calls
 * initViews. initViews wires the items and loads the group info that sets the verification switch.
 * Leaving the page happens in three cases: a dismiss that sets a result, an owner transfer
 * reported through onActivityResult, or a GroupInfoUpdateEvent showing that another user now
 * manages this group.
 */
package cn.rongcloud.rce.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.GroupJoinApprovalInfo;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.chat.GroupChatDetailActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.utils.Utils;
import cn.rongcloud.rce.ui.widget.GeneralDialog;
import cn.rongcloud.rce.ui.widget.ListItemSwitchButton;
import cn.rongcloud.rce.ui.widget.ListItemTextView;
import cn.rongcloud.rce.ui.widget.PromptDialog;

import io.rong.eventbus.EventBus;
import io.rong.imlib.model.Conversation;
import io.rong.push.common.RLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * onClick is the listener for the mute, transfer and dismiss items. onCheckedChanged is registered
 * only on the dissolution switch, and the verification switch has its own joinVerifyListener.
 */
public class GroupManagementActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private static final String TAG = GroupManagementActivity.class.getSimpleName();
    private String groupId;
    private ListItemSwitchButton joinVerifySwitch;
    private ListItemTextView muteItem;
    private ListItemTextView transferItem;
    private ListItemTextView dismissItem;
    private ListItemSwitchButton dissolveSwitch;
    private LinearLayout dissolveLayout;
    /**
     * Read from the Intent in onCreate, default false; it decides whether the dissolution switch
     * is wired and shown.
     */
    private boolean isAirGroup;

    /**
     * Sends the new verification setting. Only after a successful switch to VERIFY_OFF is the
     * approval list fetched again. If that list is null or empty, the private conversation with
     * the approval robot id from FeatureConfigManager has its messages cleared.
     */
    private void updateJoinVerify(String groupId, final GroupTask.GroupJoinVerify verify) {
        GroupTask.getInstance().updateGroupPermission(groupId, verify,
                new BooleanResultCallback() {
                    @Override
                    public void onFalseOnUiThread(RceErrorCode errorCode) {
                        super.onFalseOnUiThread(errorCode);
                    }

                    @Override
                    public void onTrueOnUiThread() {
                        if (verify == GroupTask.GroupJoinVerify.VERIFY_OFF) {
                            GroupTask.getInstance().getGroupJoinApprovalList(new SimpleResultCallback() {
                                public void onApprovalsLoaded(List<GroupJoinApprovalInfo> approvals) {
                                    if (approvals == null || approvals.size() == 0) {
                                        IMTask.IMKitApi.clearMessages(Conversation.ConversationType.PRIVATE, FeatureConfigManager.getInstance().getApprovalRobotId(), null);
                                    }
                                }

                                @Override
                                @SuppressWarnings("unchecked")
                                public void onSuccessOnUiThread(Object o) {
                                    onApprovalsLoaded((List<GroupJoinApprovalInfo>) o);
                                }
                            });
                        }
                    }
                });
    }

    View.OnClickListener joinVerifyListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The switch's checked state at the time of the click is turned into VERIFY_ON
            // (checked) or VERIFY_OFF (unchecked).
            final GroupTask.GroupJoinVerify verify = joinVerifySwitch.isChecked() ? GroupTask.GroupJoinVerify.VERIFY_ON : GroupTask.GroupJoinVerify.VERIFY_OFF;
            updateJoinVerify(groupId, verify);
        }
    };

    private void initViews() {
        joinVerifySwitch = findViewById(R.id.groupJoinValidation);
        muteItem = findViewById(R.id.groupMute);
        transferItem = findViewById(R.id.groupManagerTransfer);
        dismissItem = findViewById(R.id.groupDismiss);
        // 航班群 解散群设置
        dissolveSwitch = findViewById(R.id.setGroupDissolve);
        dissolveLayout = findViewById(R.id.layoutGroupDissolve);

        muteItem.setOnClickListener(this);
        transferItem.setOnClickListener(this);
        dismissItem.setOnClickListener(this);
        joinVerifySwitch.setSwitchButtonClickListener(joinVerifyListener);

        // The join-verification state is fetched asynchronously, and the switch is set when the
        // result arrives.
        loadGroupInfo();

        // Only for air groups is the dissolution listener registered and the layout shown. The
        // listener is added before setChecked applies the locally saved state, so any change
        // notice from that call reaches onCheckedChanged.
        if (isAirGroup) {
            dissolveSwitch.setSwitchButtonChangedListener(this);
            dissolveLayout.setVisibility(View.VISIBLE);
            dissolveSwitch.setChecked(GroupTask.getInstance().getGroupState(groupId));
        }
    }

    private void loadGroupInfo() {
        GroupTask.getInstance().getGroupInfo(groupId, new SimpleResultCallback() {
            public void onGroupInfoLoaded(GroupInfo groupInfo) {
                // Any value other than VERIFY_ON leaves the switch unchecked.
                // setCheckedImmediately is used because this is loaded state, not a user click.
                if (groupInfo.getJoinVerify() == GroupTask.GroupJoinVerify.VERIFY_ON) {
                    joinVerifySwitch.setCheckedImmediately(true);
                } else {
                    joinVerifySwitch.setCheckedImmediately(false);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
            }

            @Override
            public void onSuccessOnUiThread(Object o) {
                onGroupInfoLoaded((GroupInfo) o);
            }
        });
    }

    private void dismissGroup() {
        // Without a network the request is not sent; a toast is shown and the method returns.
        if (!Utils.isNetWorkAvailable(this)) {
            Toast.makeText(this, R.string.rce_tips_net_work_error, Toast.LENGTH_SHORT).show();
            return;
        }
        GroupTask.getInstance().deleteGroup(groupId,
                new BooleanResultCallback() {
                    @Override
                    public void onFalseOnUiThread(RceErrorCode errorCode) {
                        super.onFalseOnUiThread(errorCode);
                        Toast.makeText(GroupManagementActivity.this, getString(R.string.rce_group_dismiss_fail),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onTrueOnUiThread() {
                        Toast.makeText(GroupManagementActivity.this, getString(R.string.rce_group_dismiss_success),
                                Toast.LENGTH_SHORT).show();
                        // 解散成功后，返回结果并关闭页面
                        Intent intent = new Intent();
                        // The caller receives RESULT_OK with group_dismiss_success set to true.
                        intent.putExtra("group_dismiss_success", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are examined, and super is called in every case.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // TRANSFER_GROUP_OWNER is the request code used when opening ChooseNewOwnerActivity. After a
                // successful transfer this user is no longer the owner, so the page closes.
                case IntentRequestCode.TRANSFER_GROUP_OWNER: {
                    if (data != null) {
                        final boolean success = data.getBooleanExtra("group_owner_transfer_success", false);
                        if (success) {
                            finish();
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_group_management);
        // Registering here and unregistering in onDestroy limits onEventMainThread deliveries to
        // this activity's lifetime.
        EventBus.getDefault().register(this);
        groupId = getIntent().getStringExtra(Const.GROUP_ID);
        isAirGroup = getIntent().getBooleanExtra("is_air_group", false);
        initViews();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(getResources().getString(R.string.rce_group_management));
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus通知事件，监听群信息变化，当前用户不再是群主时提示并关闭页面
     */
    public void onEventMainThread(Event.GroupInfoUpdateEvent event) {
        final GroupInfo info = event.getGroupInfo();

        // An update for this group naming a different manager means ownership has moved away
        // from the current user.
        if (groupId != null && groupId.equals(info.getId())
                && !IMTask.IMKitApi.getCurrentUserId().equals(info.getManagerId())) {
            // The negative handler does nothing and cancellation is turned off, so the page closes
            // only through the positive button.
            final PromptDialog dialog = PromptDialog.newInstance(this, getString(R.string.rce_group_owner_transfer_success));
            dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    GroupManagementActivity.this.finish();
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
            dialog.disableCancel();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * @param isChecked  true  设置为解散状态
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        // Checking the switch makes the dismiss item unclickable and gray and sends dissolution
        // "1"; unchecking restores it and sends "0". The request posts groupId and dissolution to
        // the edit-dissolution path under GroupChatDetailActivity.baseUrl.
        dismissItem.setClickable(!isChecked);
        Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId);
        dismissItem.setTitleColor(
                isChecked ? getResources().getColor(R.color.color_gray_text) :
                        getResources().getColor(R.color.color_normal_text));
        params.put("dissolution", isChecked ? "1" : "0");
        GroupTask.getInstance().setAirGroupState(GroupChatDetailActivity.baseUrl + "CreatGroup/flightdynamic/editGroupDissolution", params, new cn.rongcloud.rce.lib.Callback() {
            public void onSetStateSuccess(String response) {
                RLog.d(TAG, "onSuccess：" + response);
                // 保存群解散状态
                GroupTask.getInstance().saveGroupState(groupId, isChecked);
            }

            @Override
            public void onFail(RceErrorCode rceErrorCode) {
                RLog.d(TAG, "rceErrorCode：" + rceErrorCode);
            }

            @Override
            public void onSuccess(Object o) {
                // The generic success result is cast to the response String.
                onSetStateSuccess((String) o);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The transfer screen is opened for a result, so a successful transfer can close this page
        // in onActivityResult. Dismiss goes through a confirmation dialog before dismissGroup
        // runs.
        if (v.getId() == R.id.groupMute) {
            Intent intent = new Intent(this, GroupMuteActivity.class);
            intent.putExtra(Const.GROUP_ID, groupId);
            startActivity(intent);
        } else if (v.getId() == R.id.groupManagerTransfer) {
            Intent intent = new Intent(this, ChooseNewOwnerActivity.class);
            intent.putExtra(Const.GROUP_ID, groupId);
            startActivityForResult(intent, IntentRequestCode.TRANSFER_GROUP_OWNER);
        } else if (v.getId() == R.id.groupDismiss) {
            final GeneralDialog dialog = new GeneralDialog(this,
                    getString(R.string.rce_group_dismiss_confirm),
                    getString(R.string.rce_dismiss_this_group_dialog));
            dialog.setPositiveClickListener(new GeneralDialog.OnPositiveClickListener() {
                @Override
                public void onPositiveClick() {
                    dismissGroup();
                }
            });
            dialog.show();
        }
    }
}
