/*
 * Runs one chat screen for a private, group or system conversation. The type, target id and title
 * come from the launching intent's data URI. initChat uses the title, subtitle and button views
 * bound in onCreateActionBar, so those must exist before it runs. Async task callbacks and the
 * onEventMainThread handlers read and write shared fields: chatTitle, staffInfo, userType,
 * isGroupMember and loginStatusMap. Group info, membership and mute state decide whether the input
 * mask, option button and call button are shown. For private chats, presence results fill the
 * subtitle and schedule a fresh subscription when the server returns a positive duration.
 */
package cn.rongcloud.rce.ui.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.RceApp;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.PresenceTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.conference.ConferenceCallClient;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.GroupNotifyMessage;
import cn.rongcloud.rce.lib.message.PresenceNotificationMessage;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.model.LoginStatus;
import cn.rongcloud.rce.lib.model.PresenceInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.lib.utils.IAM;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.utils.Utils;

import io.rong.callkit.RongCallKit;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.mention.IMentionedInputListener;
import io.rong.imkit.mention.RongMentionManager;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.TypingMessage.TypingStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ChatActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Id of the conversation partner or group, read from the URI query; event handlers compare
     * incoming ids against it to ignore events for other chats.
     */
    private String targetId;

    /**
     * Base title without decoration; group titles append the member count, and the typing
     * indicator replaces the text temporarily and restores this value afterwards.
     */
    private String chatTitle;

    /**
     * Staff name of the private peer, shown as the title when an alias change arrives with an
     * empty alias.
     */
    private String peerName;

    private Conversation.ConversationType conversationType;
    private ChatFragment chatFragment;
    private TextView titleView;
    private TextView subTitleView;
    private ImageButton optionButton;
    private ImageButton conferenceCallButton;

    /**
     * Set only by the isMemberInGroup callbacks and false until one of them runs; read when select
     * mode exits to decide whether group info must be fetched again.
     */
    private boolean isGroupMember;

    /**
     * Covers the input area while the user is muted, the group is dismissed or the user is no
     * longer a member.
     */
    private TextView maskView;

    private EditText inputEditText;

    /**
     * Latest login status per platform, keyed by the platform title; presence results and pushes
     * replace entries per key, and nothing here removes them.
     */
    private HashMap<String, LoginStatus> loginStatusMap;

    private StaffInfo staffInfo;

    /**
     * Peer's user type from the local database, filled by updateRobotState; stays null for
     * non-private chats or when the peer is not stored.
     */
    private UserType userType;

    /**
     * Cleared for robots and the file-transfer robot; once false, presence updates no longer show
     * the subtitle.
     */
    private boolean statusVisible = true;

    /**
     * The most recently scheduled resubscription; each new schedule overwrites it, and
     * unsubscribePresence removes only this one from the main handler.
     */
    private Runnable presenceRefreshRunnable;
    private SharedPreferences preferences;
    /**
     * Whether the department-group notice was already shown, loaded from shared preferences before
     * deciding to show it.
     */
    private boolean departAlerted = false;

    /*
    *
    * 用户有可能在多个端登录，获取最新的一个登录地址
    * */
    private LoginStatus pickLatestStatus(HashMap<String, LoginStatus> map) {
        // Skips offline entries and keeps the one with the greatest update time. Example: mobile
        // online at 100, pc busy at 200 and web offline at 300 gives pc busy.
        LoginStatus latest = null;

        for (LoginStatus status : map.values()) {
            if (!LoginStatus.LOGIN_STATUS.offline.equals(status.getStatus())) {
                // The strict comparison keeps the first entry seen on equal timestamps, and
                // HashMap iteration order is not defined, so ties have no fixed winner.
                if (latest == null || latest.getUpdateDt() < status.getUpdateDt()) {
                    latest = status;
                }
            }
        }

        // 如果所有登录平台都处于offline状态，返回一个无效的offline状态
        return latest == null ? new LoginStatus("", LoginStatus.LOGIN_STATUS.offline, 0L) : latest;
    }

    /**
     * Builds the subtitle as an optional platform prefix followed by the status word. Only the
     * mobile platform key adds a prefix; the empty-platform fallback from pickLatestStatus gets
     * none. Example: mobile plus busy gives the mobile string followed by the busy string. A null
     * status returns null.
     */
    private String buildStatusText(LoginStatus status) {
        Resources resources = getResources();
        String statusText = "";

        switch (status.getPlatform()) {
            case "Login_Status_Mobile":
                statusText += resources.getString(R.string.rce_login_platform_mobile);
                break;
            default:
                break;
        }

        LoginStatus.LOGIN_STATUS loginStatus = status.getStatus();
        if (loginStatus == null) {
            return null;
        }

        switch (loginStatus) {
            case online:
                statusText += resources.getString(R.string.rce_login_status_online);
                break;
            case busy:
                statusText += resources.getString(R.string.rce_login_status_busy);
                break;
            case left:
                statusText += resources.getString(R.string.rce_login_status_left);
                break;
            case offline:
                statusText += resources.getString(R.string.rce_login_status_offline);
                break;
        }
        return statusText;
    }

    /**
     * Does nothing for the file-transfer robot. Otherwise the alias, when present, takes the
     * name's place for both the title and the cached UserInfo. The portrait falls back to an
     * avatar generated from the real name and id. Pushing the result into RongIM's user cache lets
     * message rows pick up the new name and avatar.
     */
    private void refreshStaffInfo(StaffInfo staffInfo) {
        if (!staffInfo.getUserId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
            String name = staffInfo.getName();
            if (!TextUtils.isEmpty(staffInfo.getAlias())) {
                name = staffInfo.getAlias();
            }
            chatTitle = name;
            titleView.setText(chatTitle);
            String portraitUri = staffInfo.getPortraitUrl();
            UserInfo userInfo = new UserInfo(staffInfo.getUserId(), name, null);
            userInfo.setPortraitUri(Uri.parse(TextUtils.isEmpty(portraitUri) ?
                    DefaultPortraitGenerate.generateDefaultAvatar(staffInfo.getName(), staffInfo
                            .getUserId()) : portraitUri));
            RongIM.getInstance().refreshUserInfoCache(userInfo);
        }
    }

    /**
     * Finds the current user's entry in the member list; the default is NORMAL when the user is
     * absent or the list is null, and the last matching entry wins if there are several.
     */
    private boolean isCurrentUserMuted(GroupInfo groupInfo) {
        GroupTask.GroupMuteStatus muteStatus = groupInfo.getGroupMuteStatus();
        List<GroupMemberInfo> memberInfos = groupInfo.getMembers();
        GroupTask.GroupMemberMuteStatus memberMuteStatus = GroupTask.GroupMemberMuteStatus.NORMAL;
        String currentUserId = IMTask.IMKitApi.getCurrentUserId();
        if (memberInfos != null) {
            for (GroupMemberInfo info : memberInfos) {
                memberMuteStatus = currentUserId.equals(info.getMemberId()) ? info.getMemberMuteStatus() : memberMuteStatus;
            }
        }

        // The group manager is never muted. Anyone else is muted when group mute is on and they
        // are not whitelisted, or when they are blacklisted. Examples: MUTE_ON with NORMAL is
        // muted, MUTE_ON with MUTE_WHITELIST is not, and mute off with MUTE_BLACKLIST is muted.
        return !(groupInfo.getManagerId().equals(currentUserId))
                && ((muteStatus == GroupTask.GroupMuteStatus.MUTE_ON && memberMuteStatus != GroupTask.GroupMemberMuteStatus.MUTE_WHITELIST)
                || memberMuteStatus == GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST);
    }

    /**
     * Builds the screen once per creation. It parses the URI, wires the fragment, mention and
     * typing listeners, and starts the type-specific loads. Later callbacks assume targetId,
     * conversationType and chatTitle are set here.
     */
    private void initChat() {

        setContentView(R.layout.rce_activity_chat);

        // Registers the onEventMainThread handlers below; onDestroy unregisters, and the two calls
        // must stay paired.
        io.rong.eventbus.EventBus.getDefault().register(this);

        maskView = (TextView) findViewById(R.id.maskView);

        Intent intent = getIntent();
        // The last path segment, uppercased with a fixed locale, names the enum constant, so
        // "group" becomes GROUP; an unknown segment makes valueOf throw.
        conversationType = Conversation.ConversationType.valueOf(intent.getData()
                .getLastPathSegment().toUpperCase(Locale.US));
        targetId = intent.getData().getQueryParameter(Const.TARGET_ID);
        chatTitle = intent.getData().getQueryParameter(Const.TITLE);

        // A missing title ends the activity and aborts creation with an exception, so the rest of
        // setup never runs.
        if (chatTitle == null) {
            finish();
            throw new RuntimeException("Chat title is null");
        }
        titleView.setText(chatTitle);
        loginStatusMap = new HashMap<>();

        // Looks for the ChatFragment among the fragments present after setContentView; if none is
        // found chatFragment stays null.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment == null) {
                continue;
            }

            if (fragment instanceof ChatFragment) {
                chatFragment = (ChatFragment) fragment;
                // Multi-select mode hides the option and call buttons for non-robot peers and
                // restores them on exit.
                chatFragment.setSelectModeListener(new ChatFragment.SelectModeListener() {
                    @Override
                    public void onSelectModeEntered() {
                        if (UserType.ROBOT != userType) {
                            optionButton.setVisibility(View.GONE);
                            conferenceCallButton.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onSelectModeExited() {
                        if (UserType.ROBOT != userType) {
                            // On exit, group members fetch group info again and regain buttons
                            // only when not muted. Private chats regain both buttons, then lose
                            // the call button when IAM denies it or the peer is the file-transfer
                            // robot. Groups where the user is not a member get nothing back.
                            if (isGroupMember) {
                                GroupTask.getInstance().getGroupInfo(targetId, new SimpleResultCallback() {
                                    @Override
                                    public void onSuccessOnUiThread(Object o) {
                                        handleGroupInfo((GroupInfo) o);
                                    }

                                    private void handleGroupInfo(GroupInfo groupInfo) {
                                        boolean isMuted = isCurrentUserMuted(groupInfo);
                                        if (!isMuted) {
                                            optionButton.setVisibility(View.VISIBLE);
                                            conferenceCallButton.setVisibility(View.VISIBLE);
                                            updateCallButton();
                                        }
                                    }
                                });
                            } else if (conversationType == Conversation.ConversationType.PRIVATE) {
                                optionButton.setVisibility(View.VISIBLE);
                                conferenceCallButton.setVisibility(View.VISIBLE);
                                updateCallButton();
                                if ((staffInfo != null && !IAM.granted(targetId, staffInfo.isExecutive()))
                                        || targetId.equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                                    conferenceCallButton.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                });
            }
        }

        // Typing a mention opens ChatMentionActivity for this target; returning true tells the
        // mention manager the input was consumed.
        IMentionedInputListener mentionedInputListener = new IMentionedInputListener() {
            @Override
            public boolean onMentionedInput(Conversation.ConversationType conversationType, String
                    targetId) {
                chatFragment.collapseInputExtension();
                Intent intent = new Intent(ChatActivity.this, ChatMentionActivity.class);
                intent.putExtra(Const.TARGET_ID, targetId);
                // Request code SELECT_CONTACT is matched in onActivityResult to insert the chosen mention.
                startActivityForResult(intent, IntentRequestCode.SELECT_CONTACT);
                return true;
            }
        };
        // The mention manager holds this listener globally, which is why onDestroy sets it back to
        // null.
        RongMentionManager.getInstance().setMentionedInputListener(mentionedInputListener);

        switch (conversationType) {
            case GROUP:
                GroupTask.getInstance().getGroupInfo(targetId, new SimpleResultCallback() {
                    @Override
                    public void onSuccessOnUiThread(Object o) {
                        renderGroupInfo((GroupInfo) o);
                    }

                    private void renderGroupInfo(final GroupInfo groupInfo) {
                        // The member count is passed to the fragment as its list mode as well as
                        // shown in the title.
                        chatFragment.setListMode(groupInfo.getMemberCnt().intValue());
                        // Example: chatTitle "Team" with 12 members shows "Team(12)".
                        String title = chatTitle + "(" + groupInfo.getMemberCnt() + ")";
                        titleView.setText(title);

                        boolean isCurrentUserMuted = isCurrentUserMuted(groupInfo);

                        // A muted user gets the mask, loses the call button and has any typed text
                        // and the keyboard cleared.
                        if (isCurrentUserMuted) {
                            maskView.setVisibility(View.VISIBLE);
                            conferenceCallButton.setVisibility(View.GONE);
                            clearInput();
                        } else {
                            maskView.setVisibility(View.GONE);
                            updateCallButton();
                        }

                        if (groupInfo != null) {

                            // A dismissed group overrides the mute branch above: buttons are
                            // hidden and the mask is shown with empty text.
                            if (groupInfo.getGroupStatus().equals(GroupTask.GroupStatus.DISMISS)) {
                                RceLog.d(TAG, "groupStatus dismiss");
                                optionButton.setVisibility(View.GONE);
                                conferenceCallButton.setVisibility(View.GONE);
                                maskView.setVisibility(View.VISIBLE);
                                maskView.setText("");
                                clearInput();
                            } else if (groupInfo.getGroupStatus().equals(GroupTask.GroupStatus.NORMAL)) {
                                RceLog.d(TAG, "groupStatus normal");
                                optionButton.setImageDrawable(getResources().getDrawable(R.drawable.ac_rce_ic_option_group_chat));

                                // The notice flag is one key for all groups, so a department-group
                                // notice appears at most once until the preference is cleared,
                                // whichever department group triggers it.
                                if (!TextUtils.isEmpty(targetId)) {
                                    preferences = getSharedPreferences("Rce_SearchHistory", MODE_PRIVATE);
                                    if (preferences != null) {
                                        departAlerted = preferences.getBoolean("is_alerted_depart_group", false);
                                    }
                                    if (!departAlerted) {
                                        if (groupInfo.getType().equals(GroupInfo.GroupType.DEPARTMENT)) {
                                            AlertDialog departAlertDialog = new AlertDialog.Builder(ChatActivity.this).setTitle("提示").setMessage(getString(R.string.rce_group_depart_alert)).setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).create();
                                            // The flag is saved only when the dialog is actually
                                            // shown, since a finishing activity skips both.
                                            if (!isFinishing()) {
                                                if (preferences != null) {
                                                    preferences.edit().putBoolean("is_alerted_depart_group", true).apply();
                                                }
                                                departAlertDialog.show();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Runs independently of the group-status checks above. A negative result
                        // overrides them and hides everything; a positive result only sets the
                        // option icon and leaves visibility as it was.
                        GroupTask.getInstance().isMemberInGroup(targetId, IMTask.IMLibApi.getCurrentUserId(), new BooleanResultCallback() {
                            @Override
                            public void onFalseOnUiThread(RceErrorCode code) {
                                RceLog.d(TAG, "isMemberInGroup false");
                                isGroupMember = false;
                                optionButton.setVisibility(View.GONE);
                                conferenceCallButton.setVisibility(View.GONE);
                                maskView.setVisibility(View.VISIBLE);
                                maskView.setText("");
                                clearInput();
                            }

                            @Override
                            public void onTrueOnUiThread() {
                                RceLog.d(TAG, "isMemberInGroup true");
                                isGroupMember = true;
                                optionButton.setImageDrawable(getResources().getDrawable(R.drawable.ac_rce_ic_option_group_chat));
                            }
                        });
                    }
                });
                break;

            case PRIVATE:
                // Two callbacks are passed. The first stores the first StaffInfo and may hide the
                // call button. The second refreshes only when nothing is stored yet or Utils
                // reports the info changed.
                UserTask.getInstance().getStaffInfo(targetId, new SimpleResultCallback() {
                    @Override
                    public void onSuccessOnUiThread(Object o) {
                        handleStaffInfo((StaffInfo) o);
                    }

                    private void handleStaffInfo(StaffInfo info) {
                        staffInfo = info;
                        // When IAM does not grant access for this peer, the call button is hidden.
                        if (!IAM.granted(targetId, staffInfo.isExecutive())) {
                            conferenceCallButton.setVisibility(View.GONE);
                        }
                        peerName = staffInfo.getName();
                        // On the first result, the cache and title are refreshed only when a
                        // portrait URL exists.
                        if (!TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
                            refreshStaffInfo(staffInfo);
                        }
                    }
                }, new SimpleResultCallback() {
                    @Override
                    public void onSuccessOnUiThread(Object o) {
                        handleStaffUpdate((StaffInfo) o);
                    }

                    private void handleStaffUpdate(StaffInfo info) {
                        if (staffInfo == null || Utils.isUserInfoChanged(staffInfo, info)) {
                            staffInfo = info;
                            refreshStaffInfo(staffInfo);
                        }
                    }
                });

                optionButton.setImageDrawable(getResources().getDrawable(R.drawable.ac_rce_ic_option_chat_hover));
                break;
            // System conversations are treated like robots: no subtitle, option, call button or
            // input extension, and the fragment is told it faces a ROBOT.
            case SYSTEM:
                subTitleView.setVisibility(View.GONE);
                optionButton.setVisibility(View.GONE);
                conferenceCallButton.setVisibility(View.GONE);
                chatFragment.hideExtension();
                if (chatFragment != null) {
                    chatFragment.setUserType(UserType.ROBOT);
                }
                break;
            default:
                RceLog.e(TAG, "conversation type error");
                break;
        }

        // Only private conversations subscribe; other types do nothing here.
        subscribePresence();

        // The typing listener is global to the IM client; onDestroy clears it so this activity
        // stops receiving typing events.
        IMTask.IMLibApi.setTypingStatusListener(new RongIMClient.TypingStatusListener() {
            @Override
            public void onTypingStatusChanged(Conversation.ConversationType type, final String targetId, final Collection<TypingStatus>
                    typingStatusSet) {
                // Typing events for other conversations are ignored. The title change is posted to
                // RceApp.mainHandler, not applied in this callback.
                if (type.equals(conversationType) && targetId.equals(ChatActivity.this.targetId)) {

                    RceApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 当输入状态的会话类型和targetID与当前会话一致时，才需要显示
                            if (typingStatusSet.size() > 0) {
                                //只需要选择第一个发来的状态
                                String typingContent = "";
                                for (TypingStatus typingStatus : typingStatusSet) {
                                    typingContent = typingStatus.getTypingContentType();
                                    break;
                                }

                                // Text typing shows the typing string and voice shows the speaking
                                // string; any other content type leaves the title as it is.
                                if (typingContent.equals("RC:TxtMsg")) {
                                    titleView.setText(getString(R.string.rce_typing));
                                } else if (typingContent.equals("RC:VcMsg")) {
                                    titleView.setText(getString(R.string.rce_speaking));
                                }
                            } else {
                                //当前会话没有用户正在输入，标题栏仍显示原来标题
                                titleView.setText(chatTitle);
                            }
                        }
                    });
                }
            }
        });

        // Runs after the fragment is found, since it may hide the fragment's extension or change
        // its user type.
        updateRobotState();
        // 输入框
        if (chatFragment != null) {
            // Kept so clearInput can reach the input box; it stays null when no fragment was
            // found, and clearInput then does nothing.
            inputEditText = chatFragment.getInputText();
        }
    }

    /**
     * Reads the peer from the local database synchronously. A robot loses subtitle, buttons and
     * extension. The file-transfer robot loses the call button and subtitle and gets the
     * fragment's location plugin replaced. With no stored record, only the call-button check runs.
     */
    private void updateRobotState() {
        updateCallButton();
        if (conversationType == Conversation.ConversationType.PRIVATE) {
            StaffInfo info = UserTask.getInstance().getStaffInfoFromDB(targetId);
            if (info != null) {
                userType = info.getUserType();
                if (UserType.ROBOT == userType) {
                    statusVisible = false;
                    subTitleView.setVisibility(View.GONE);
                    optionButton.setVisibility(View.GONE);
                    conferenceCallButton.setVisibility(View.GONE);
                    chatFragment.hideExtension();
                    if (chatFragment != null) {
                        chatFragment.setUserType(userType);
                    }
                }
                if (targetId.equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                    statusVisible = false;
                    conferenceCallButton.setVisibility(View.GONE);
                    subTitleView.setVisibility(View.GONE);
                    chatFragment.replaceLocationPlugin();
                }
            }
        }
    }

    private void updateCallButton() {
        // Can only hide the call button, never show it. Staff users are checked against the staff
        // feature flag and all other types against the visitor flag; for example, a staff user
        // with staff conference calls disabled loses the button.
        if (CacheTask.getInstance().getMyStaffInfo().getUserType() != null)  {
            if (CacheTask.getInstance().getMyStaffInfo().getUserType().equals(UserType.STAFF) ? !FeatureConfigManager.getInstance()
                    .conferenceCallEnableAsStaff() : !FeatureConfigManager.getInstance().conferenceCallEnableAsVisitor()) {
                conferenceCallButton.setVisibility(View.GONE);
            }
        } else {
            Log.e(TAG, "updateCallUIVisibility: usertype is null!");
        }
    }

    /**
     * Also cancels a pending resubscription so it cannot run after the activity is destroyed.
     */
    private void unsubscribePresence() {
        if (conversationType == Conversation.ConversationType.PRIVATE) {
            PresenceTask.getInstance().unsubscribeLoginStatus(targetId);
            if (presenceRefreshRunnable != null) {
                RceApp.mainHandler.removeCallbacks(presenceRefreshRunnable);
            }
        }
    }

    /**
     * Each success may schedule another call to this method, so the subscription renews itself
     * while the server keeps returning a positive duration.
     */
    private void subscribePresence() {
        if (conversationType == Conversation.ConversationType.PRIVATE && userType != UserType.ROBOT) {
            PresenceTask.getInstance().subscribeLoginStatus(targetId, new SimpleResultCallback() {
                @Override
                public void onSuccessOnUiThread(Object o) {
                    handlePresenceInfo((PresenceInfo) o);
                }

                private void handlePresenceInfo(PresenceInfo presenceInfo) {
                    // Results arriving after the activity started finishing are dropped.
                    if (!isFinishing()) {

                        if (targetId.equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                            statusVisible = false;
                            subTitleView.setVisibility(View.GONE);
                        }

                        if (presenceInfo != null) {
                            List<PresenceInfo.DatasEntity> statusList = presenceInfo.getDatas();
                            if (statusList != null && statusList.size() > 0) {
                                // Entries are keyed by title, so two entries with the same title
                                // leave only the later one in the map.
                                for (PresenceInfo.DatasEntity rawStatus : statusList) {
                                    LoginStatus status = new LoginStatus(rawStatus.getTitle(), LoginStatus.LOGIN_STATUS.fromString(rawStatus
                                            .getValue()), rawStatus.getUpdateDt());
                                    loginStatusMap.put(rawStatus.getTitle(), status);
                                }

                                LoginStatus latest = pickLatestStatus(loginStatusMap);
                                // pickLatestStatus always returns a value, so the subtitle shows
                                // whenever statusVisible is true.
                                if (latest != null && statusVisible) {
                                    subTitleView.setVisibility(View.VISIBLE);
                                    subTitleView.setText(buildStatusText(latest));
                                }
                            } else {
                                // An empty or missing list is shown as offline with no platform
                                // prefix.
                                LoginStatus latest = new LoginStatus("", LoginStatus.LOGIN_STATUS.offline, 0L);
                                if (statusVisible) {
                                    subTitleView.setVisibility(View.VISIBLE);
                                    subTitleView.setText(buildStatusText(latest));
                                }
                            }

                            // The duration is in seconds; for example, 60 reschedules the
                            // subscription after 60000 milliseconds.
                            long duration = presenceInfo.getDuration();
                            if (duration > 0) {
                                presenceRefreshRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        subscribePresence();
                                    }
                                };
                                RceApp.mainHandler.postDelayed(presenceRefreshRunnable, duration * 1000);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Clears typed text, drops focus and hides the soft keyboard; callers use it whenever the
     * input mask is shown.
     */
    public void clearInput() {
        if (inputEditText != null) {
            inputEditText.setText("");
            inputEditText.clearFocus();
            inputEditText.setSelected(false);
            InputMethodManager imm = (InputMethodManager) inputEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
        }

    }

    /**
     * Result code FORWARD_SUCCESS leaves select mode whatever the request code was; any other non-OK result
     * goes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Turns the selected contacts into user ids and starts a multi-person video call; if
            // the list extra is missing, no call starts.
            if (requestCode == 32) {
                //多人通话
                ArrayList<StaffInfo> selectedContacts = data.getParcelableArrayListExtra("selectedContacts");
                ArrayList<String> ids = new ArrayList<String>();
                if (selectedContacts != null) {
                    for (StaffInfo frindInfo : selectedContacts) {
                        ids.add(frindInfo.getUserId());
                    }
                    RongCallKit.startMultiCall(ChatActivity.this, ids, RongCallKit.CallMediaType.CALL_MEDIA_TYPE_VIDEO);
                }
            }
            // Result of the detail screen opened by the option button with request code 21. No
            // data ends the chat; otherwise the title and member count are refreshed, and a
            // missing count leaves list mode unchanged. Example: name "Dev" with count 8 shows
            // "Dev(8)".
            if (requestCode == 21) {
                if (data != null) {
                    String name = data.getStringExtra(Const.TITLE);
                    if (!TextUtils.isEmpty(name)) {
                        chatTitle = name;
                    }
                    int number = data.getIntExtra(Const.MEMBER_COUNT, -1);
                    if (number != -1) {
                        chatFragment.setListMode(number);
                    }
                    String title = chatTitle + "(" + number + ")";
                    titleView.setText(title);
                } else {
                    finish();
                }
            } else if (requestCode == IntentRequestCode.SELECT_CONTACT) {
                // Mentioning everyone inserts a pseudo-user with id "ALL"; otherwise the chosen
                // UserInfo from the extra is mentioned.
                if (data.getBooleanExtra(Const.ALL_MEMBER, false)) {
                    UserInfo mentionAllMember = new UserInfo("ALL", getString(R.string.rce_mention_all_member), Uri.parse(""));
                    RongMentionManager.getInstance().mentionMember(mentionAllMember);
                } else {
                    UserInfo mentionSb = data.getParcelableExtra(Const.USER_INFO);
                    RongMentionManager.getInstance().mentionMember(mentionSb);
                }
            } else if (requestCode == 53) {
                // Request code 53 keeps the fragment's checked items and marks select mode active.
                chatFragment.setKeepChecked(true);
                chatFragment.selectModeActive = true;
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }

        } else if (resultCode == IntentRequestCode.FORWARD_SUCCESS) {
            chatFragment.selectModeActive = false;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        // Opens the group or private detail screen with type value, target id and current title;
        // request code 21 routes the result back to the title refresh above.
        if (view.getId() == R.id.imgbtn_chat_option) {
            Intent intent = new Intent();
            if (conversationType.equals(Conversation.ConversationType.GROUP)) {
                intent.setClass(this, GroupChatDetailActivity.class);
            } else {
                intent.setClass(this, PrivateChatDetailActivity.class);
            }
            intent.putExtra(Const.CONVERSATION_TYPE, conversationType.getValue());
            intent.putExtra(Const.TARGET_ID, targetId);
            intent.putExtra(Const.NAME, chatTitle);
            startActivityForResult(intent, 21);
        } else if (view.getId() == R.id.imgbtn_chat_back) {
            // Back priority: push-launched chats just finish, then multi-select is exited, then
            // location sharing asks before leaving, and only then does the chat finish and post
            // BackToConversationListEvent. onKeyDown uses the same order.
            if (isPush) {
                finish();

            } else if (chatFragment.inMultiSelect) {
                chatFragment.exitSelectMode();
            } else if (chatFragment.isLocationSharing()) {
                chatFragment.showQuitLocationSharingDialog(this);
            } else {
                finish();
                RongContext.getInstance().getEventBus().post(new Event.BackToConversationListEvent());
            }
        } else if (view.getId() == R.id.imgBtn_actionbar_conference_call) {
            // This handler only warns when a conference call is already active; it starts nothing
            // itself.
            if (ConferenceCallClient.getInstance().isConferenceCallActive()) {
                Toast.makeText(this, R.string.rce_conference_call_active, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Removing the support library's saved fragment state makes fragments come fresh from
            // the layout instead of being restored from the bundle.
            savedInstanceState.putParcelable("android:support:fragments", null);
        }
        super.onCreate(savedInstanceState);
        // Skips setup when the activity is already finishing during creation.
        if (!isFinishing()) {
            initChat();
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        // Binds the action-bar views and routes all three buttons to onClick; initChat and the
        // callbacks dereference these fields.
        View v = actionBar.setActionBar(R.layout.rce_actionbar_chat);

        titleView = (TextView) v.findViewById(R.id.tv_chat_title);
        subTitleView = (TextView) v.findViewById(R.id.tv_chat_sub_title);
        optionButton = (ImageButton) v.findViewById(R.id.imgbtn_chat_option);
        conferenceCallButton = (ImageButton) v.findViewById(R.id.imgBtn_actionbar_conference_call);

        optionButton.setOnClickListener(this);
        conferenceCallButton.setOnClickListener(this);
        v.findViewById(R.id.imgbtn_chat_back).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Clears the global mention and typing listeners, stops presence updates and the pending
        // resubscription, and unregisters from the event bus.
        RongMentionManager.getInstance().setMentionedInputListener(null);
        IMTask.IMLibApi.setTypingStatusListener(null);
        unsubscribePresence();
        io.rong.eventbus.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Reacts only to mute events for this group that were made by someone else. The current user's
     * mute status is read from the local database, not from the event.
     */
    public void onEventMainThread(final GroupTask.GroupMuteEvent groupMuteEvent) {
        GroupNotifyMessage groupNotifyMessage = groupMuteEvent.getGroupNotifyMessage();
        final String currentUserId = IMTask.IMKitApi.getCurrentUserId();
        final GroupMemberInfo memberInfo = GroupTask.getInstance().getGroupMemberFromDb(groupMuteEvent.getGroupId(),
                currentUserId);
        if (targetId.equals(groupMuteEvent.getGroupId()) && !groupMuteEvent.getGroupNotifyMessage().getOperatorId().equals(IMTask.IMKitApi
                .getCurrentUserId())) {
            switch (groupNotifyMessage.getActionType()) {
                // Turning group mute on leaves whitelisted members unmuted and masks everyone
                // else.
                case ACTION_MUTE_OPEN:
                    if (memberInfo.getMemberMuteStatus() == GroupTask.GroupMemberMuteStatus.MUTE_WHITELIST) {
                        maskView.setVisibility(View.GONE);
                        updateCallButton();
                    } else {
                        maskView.setVisibility(View.VISIBLE);
                        clearInput();
                        conferenceCallButton.setVisibility(View.GONE);
                    }
                    break;
                // Turning group mute off still masks blacklisted members and unmasks everyone
                // else.
                case ACTION_MUTE_CLOSE:
                    if (memberInfo.getMemberMuteStatus() == GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST) {
                        maskView.setVisibility(View.VISIBLE);
                        clearInput();
                        conferenceCallButton.setVisibility(View.GONE);
                    } else {
                        maskView.setVisibility(View.GONE);
                        updateCallButton();
                    }
                    break;
                case ACTION_MUTE_ADD:
                    // Adding or removing individual mutes affects this screen only when the
                    // current user is in the event's target list.
                    if (groupNotifyMessage.getTargetUserIds().contains(currentUserId)) {
                        maskView.setVisibility(View.VISIBLE);
                        clearInput();
                        conferenceCallButton.setVisibility(View.GONE);
                    }
                    break;
                case ACTION_MUTE_REMOVE:
                    if (groupNotifyMessage.getTargetUserIds().contains(currentUserId)) {
                        maskView.setVisibility(View.GONE);
                        updateCallButton();
                    }
                    break;
            }
        }
    }

    /**
     * A pushed presence change for this peer replaces that platform's entry and re-renders the
     * subtitle from the latest non-offline status.
     */
    public void onEventMainThread(PresenceNotificationMessage message) {
        if (message.getTargetId().equals(targetId)) {
            LoginStatus status = new LoginStatus(message.getTitle(), LoginStatus.LOGIN_STATUS.fromString(message.getValue()), message
                    .getUpdateDt());
            loginStatusMap.put(status.getPlatform(), status);
            LoginStatus latest = pickLatestStatus(loginStatusMap);
            if (statusVisible) {
                subTitleView.setVisibility(View.VISIBLE);
                subTitleView.setText(buildStatusText(latest));
            }
        }
    }

    public void onEventMainThread(Event.AliasChangedEvent event) {
        // In groups the alias belongs to a member, so only the group user cache is refreshed. In
        // private chats the title changes when the alias is for the peer, falling back to the peer
        // name when the alias is empty.
        if (conversationType.equals(Conversation.ConversationType.GROUP)) {
            GroupUserInfo groupUserInfo = new GroupUserInfo(targetId, event.getUserId(), event.getAlias());
            IMTask.IMKitApi.refreshGroupUserInfoCache(groupUserInfo);
        } else if (targetId.equals(event.getUserId())) {
            String alias = event.getAlias();
            if (!TextUtils.isEmpty(alias)) {
                chatTitle = alias;
                titleView.setText(chatTitle);
            } else {
                titleView.setText(peerName);
            }
        }
    }

    public void onEventMainThread(Event.BackToConversationListEvent event) {
        // Guards against finishing twice when the event arrives while the activity is already
        // closing.
        if (!isFinishing()) {
            finish();
        }
    }

    public void onEventMainThread(final Event.GroupInfoUpdateEvent event) {
        final GroupInfo groupInfo = event.getGroupInfo();
        // Updates for other groups are ignored. For this group, the name and count rebuild the
        // title, and membership is checked again to decide buttons and mask.
        if (targetId.equals(groupInfo.getId())) {
            chatTitle = groupInfo.getName();
            chatFragment.setListMode(groupInfo.getMemberCnt().intValue());
            String title = chatTitle + "(" + groupInfo.getMemberCnt() + ")";
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);

            GroupTask.getInstance().isMemberInGroup(targetId, IMTask.IMLibApi.getCurrentUserId(), new BooleanResultCallback() {
                @Override
                public void onFalseOnUiThread(RceErrorCode code) {
                    RceLog.d(TAG, "isMemberInGroup false");
                    isGroupMember = false;

                    conferenceCallButton.setVisibility(View.GONE);  // 群会议
                    optionButton.setVisibility(View.GONE);
                    maskView.setVisibility(View.VISIBLE);
                    maskView.setText("");
                    clearInput();
                }

                @Override
                public void onTrueOnUiThread() {
                    RceLog.d(TAG, "isMemberInGroup true");
                    isGroupMember = true;

                    optionButton.setVisibility(View.VISIBLE);
                    optionButton.setImageDrawable(getResources().getDrawable(R.drawable.ac_rce_ic_option_group_chat));

                    // Members who are muted get the mask with the muting text; the others get the
                    // mask removed and the call-button rule applied.
                    boolean isMuteOn = isCurrentUserMuted(groupInfo);

                    if (isMuteOn) {
                        maskView.setVisibility(View.VISIBLE);
                        maskView.setText(getResources().getString(R.string.rce_group_mutting));
                        clearInput();
                        conferenceCallButton.setVisibility(View.GONE);
                    } else {
                        maskView.setVisibility(View.GONE);
                        updateCallButton();
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is first offered to the fragment. Only when the fragment does not consume it does
        // the same priority order as the back button apply.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (chatFragment != null) {
                    if (!chatFragment.onBackPressed()) {
                        if (isPush) {
                            finish();
                            return true;
                        } else if (chatFragment.inMultiSelect) {
                            chatFragment.exitSelectMode();
                            return true;
                        } else if (chatFragment.isLocationSharing()) {
                            chatFragment.showQuitLocationSharingDialog(this);
                            return true;
                        } else {
                            finish();
                            RongContext.getInstance().getEventBus().post(new Event.BackToConversationListEvent());
                        }
                    }
                }
                // the remaining cases fall through and report the key as unhandled
            default:
                return false;
        }
    }
}
