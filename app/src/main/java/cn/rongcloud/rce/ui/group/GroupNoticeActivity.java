/*
 * Shows a group's notice and lets the user create, re-edit or clear it. onCreate first shows the
 * locally cached notice, then asks the server and redraws with its answer, switching between the
 * content view and the empty view. Both views reuse the action-bar text, as a clear or a create
 * action, by swapping its label and click listener. A separate group-info lookup hides the edit
 * controls when mute rules forbid editing. Editing happens in GroupNoticeEditActivity, and a
 * successful publish there closes this page instead of reloading it.
 */
package cn.rongcloud.rce.ui.group;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.GroupNoticeInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.utils.Utils;
import cn.rongcloud.rce.ui.widget.GeneralDialog;

import io.rong.imkit.widget.AsyncImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 群公告页面
 */
public class GroupNoticeActivity extends BaseActivity {
    /**
     * Group whose notice is shown, read from the launching intent in onCreate; every lookup, edit
     * and clear uses it.
     */
    private String groupId;

    private LinearLayout emptyLayout;
    private LinearLayout contentLayout;
    private AsyncImageView portraitView;
    private TextView nameView;
    private TextView timeView;
    private TextView contentView;
    private Button reeditButton;

    /**
     * Action-bar text on the right, assigned in onCreateActionBar. showNotice turns it into a
     * clear action and showEmptyState into a create action, so it must already exist when
     * loadNotice runs.
     */
    private TextView rightTextView;

    /**
     * Hides the re-edit button and the action-bar action when the current user may not change the
     * notice. The user's own mute status is read synchronously from the local database. The group
     * info is then fetched asynchronously and checked on the UI thread. This only ever hides the
     * two views; nothing in this class makes them visible again.
     */
    private void refreshEditPermission() {
        final GroupTask.GroupMemberMuteStatus muteStatus = GroupTask.getInstance().getGroupMemberFromDb(groupId, IMTask.IMKitApi.getCurrentUserId()).getMemberMuteStatus();
        GroupTask.getInstance().getGroupInfo(groupId, new SimpleResultCallback() {
            public void handleGroupInfo(GroupInfo groupInfo) {
               groupInfo.getGroupMuteStatus();
               // Editing is blocked in two cases: the whole group is muted and the user is neither
               // the manager nor whitelisted, or the user is blacklisted whatever the group
               // setting. For example, a whitelisted member of a muted group keeps the controls,
               // while a blacklisted member of an unmuted group loses them.
               if ((groupInfo.getGroupMuteStatus() == GroupTask.GroupMuteStatus.MUTE_ON && (!groupInfo.getManagerId().equals(IMTask.IMKitApi.getCurrentUserId()) && !muteStatus.equals(GroupTask.GroupMemberMuteStatus.MUTE_WHITELIST)))|| muteStatus.equals(GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST)) {
                   reeditButton.setVisibility(View.GONE);
                   rightTextView.setVisibility(View.GONE);
               }
            }

            @Override
            public void onSuccessOnUiThread(Object o) {
                handleGroupInfo((GroupInfo) o);
            }
        });

    }

    /**
     * Switches to the content view and fills it from the notice. It runs for both the cached and
     * the fetched notice, so it may run twice, and each run overwrites the texts and listeners.
     */
    private void showNotice(GroupNoticeInfo notice) {
        emptyLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        // The creator's name and avatar arrive asynchronously, after the time and content below
        // are already shown.
        UserTask.getInstance().getStaffInfo(notice.getCreatorId(), new SimpleResultCallback() {
            public void handleStaffInfo(StaffInfo staffInfo) {
                // Uses the group-specific display name, passing the staff name in as the fallback.
                nameView.setText(GroupTask.getInstance().getDisplayName(groupId, staffInfo.getUserId(), staffInfo.getName()));
                portraitView.setAvatar(Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(staffInfo)));
            }

            @Override
            public void onSuccessOnUiThread(Object o) {
                handleStaffInfo((StaffInfo) o);
            }
        });

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm"); //24小时制
        timeView.setText(simpleDateFormat.format(new Date(notice.getCreateTime()))); //注意大小写MM和mm的区别
        contentView.setText(notice.getContent());
        reeditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupNoticeActivity.this, GroupNoticeEditActivity.class);
                intent.putExtra(Const.GROUP_ID, groupId);
                // Passes the currently shown text so the editor opens prefilled.
                intent.putExtra(Const.GROUP_NOTICE, contentView.getText().toString());
                // Request code CREATE_GROUP_NOTICE is shared with the create path, and onActivityResult checks it.
                startActivityForResult(intent, IntentRequestCode.CREATE_GROUP_NOTICE);
            }
        });

        // Turns the action-bar text into the clear action; clearing runs only after the user
        // confirms in the dialog.
        rightTextView.setText(getString(R.string.rce_group_notice_clear));
        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralDialog generalDialog = new GeneralDialog(GroupNoticeActivity.this, getString(R.string.rce_group_confirm_clear_notice));
                generalDialog.setPositiveClickListener(new GeneralDialog.OnPositiveClickListener() {
                    @Override
                    public void onPositiveClick() {
                        clearNotice();
                    }
                });
                generalDialog.show();

            }
        });

    }

    /**
     * Shows the locally cached notice, or the empty view when none is cached, so the page is not
     * blank while the network call in fetchNotice is pending.
     */
    private void loadNotice() {
        GroupNoticeInfo notice = GroupTask.getInstance().getGroupNoticeFromDb(groupId);
        if (notice == null) {
            showEmptyState();
        } else {
            showNotice(notice);
        }

        fetchNotice();
    }

    private void fetchNotice() {
        GroupTask.getInstance().getGroupNotice(groupId, new SimpleResultCallback() {
            public void handleNotice(GroupNoticeInfo notice) {
                showNotice(notice);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                // Only a not-found error switches to the empty view; other errors leave whatever
                // loadNotice already displayed.
                if (RceErrorCode.GROUP_NOTICE_NOT_FOUND.equals(errorCode)) {
                    showEmptyState();
                }
            }

            @Override
            public void onSuccessOnUiThread(Object o) {
                handleNotice((GroupNoticeInfo) o);
            }
        });
    }

    /**
     * Shows the empty view and makes the action-bar text a create action, which opens the editor
     * with no prefilled text.
     */
    private void showEmptyState() {
        emptyLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        rightTextView.setText(getString(R.string.rce_group_notice_create));
        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupNoticeActivity.this, GroupNoticeEditActivity.class);
                intent.putExtra(Const.GROUP_ID, groupId);
                startActivityForResult(intent, IntentRequestCode.CREATE_GROUP_NOTICE);
            }
        });

    }

    /**
     * Clears the notice on the server after a local network check; with no network it shows a
     * toast and makes no call.
     */
    private void clearNotice() {
        if (!Utils.isNetWorkAvailable(this)) {
            Toast.makeText(this, R.string.rce_tips_net_work_error, Toast.LENGTH_SHORT).show();
        } else {
            GroupTask.getInstance().clearGroupNotice(groupId, new BooleanResultCallback() {
                @Override
                public void onFalseOnUiThread(RceErrorCode errorCode) {
                    super.onFalseOnUiThread(errorCode);

                    // A permission error gets its own message; every other failure gets the
                    // generic clear-failed toast.
                    if (RceErrorCode.GROUP_NOTICE_HAS_NO_PERMISSION.equals(errorCode)) { // 没有群公告清除权限
                        Toast.makeText(GroupNoticeActivity.this, getString(R.string.rce_group_notice_has_no_permission_clear), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(GroupNoticeActivity.this, getString(R.string.rce_group_notice_clear_fail), Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onTrueOnUiThread() {
                    Toast.makeText(GroupNoticeActivity.this, getString(R.string.rce_group_notice_clear_success), Toast.LENGTH_SHORT).show();
                    // After a successful clear the page falls back to the empty view, which also
                    // re-arms the action-bar text as create.
                    showEmptyState();

                }
            });
        }

    }

    private void initViews() {
        emptyLayout = (LinearLayout) findViewById(R.id.linear_group_notice_empty);
        contentLayout = (LinearLayout) findViewById(R.id.rce_group_notice_container);
        reeditButton = (Button) findViewById(R.id.btn_group_notice_reedit);
        portraitView = (AsyncImageView) findViewById(R.id.rce_group_notice_portrait);
        nameView = (TextView) findViewById(R.id.rce_group_notice_name);
        timeView = (TextView) findViewById(R.id.rce_group_notice_time);
        contentView = (TextView) findViewById(R.id.rce_group_notice_content);
        contentView.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful publish from the editor ends this page rather than reloading it; an editor
        // that returns without RESULT_OK leaves the page unchanged.
        if (requestCode == IntentRequestCode.CREATE_GROUP_NOTICE && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_group_notice);
        initViews();
        // groupId is read after initViews but before loadNotice and refreshEditPermission, which
        // both need it.
        groupId = getIntent().getStringExtra(Const.GROUP_ID);
        loadNotice();
        refreshEditPermission();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        View viewActionBar = actionBar.setActionBar(R.layout.rce_actionbar_group);
        TextView txtTitle = (TextView) viewActionBar.findViewById(R.id.tv_nav_group_title);
        txtTitle.setText(getString(R.string.rce_group_notice));

        viewActionBar.findViewById(R.id.imgbtn_nav_group_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rightTextView = (TextView) viewActionBar.findViewById(R.id.tv_right_text);
        // The label starts as create; showNotice or showEmptyState replace it once the notice
        // state is known.
        rightTextView.setText(getString(R.string.rce_group_notice_create));

    }
}
