/*
 * Runs the screen for a multi-party phone conference, as its host or as an invited member, and
 * keeps that screen in step with callbacks from the ConferenceCallClient singleton. onCreate reads
 * the launch mode from the intent and does one of three things: it creates a new conference,
 * rebuilds the member list from extras passed on accept, or rebuilds it from the client's stored
 * conference info when resuming. Later participant changes arrive through the
 * IConferenceCallListener callbacks. These keep membersId, numbersId, participantStatusInfoList
 * and the grid adapter in agreement. When the user leaves the screen, onPause hands the call to a
 * floating overlay box, and onResume takes it back, including the elapsed-time counter. The
 * shouldShowFloat and shouldRestoreFloat flags decide whether that hand-over happens.
 */
package cn.rongcloud.rce.ui.call.conference;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.conference.ConferenceCallClient;
import cn.rongcloud.rce.lib.conference.ConferenceCallErrorCode;
import cn.rongcloud.rce.lib.conference.ConferenceCallOperation;
import cn.rongcloud.rce.lib.conference.ConferenceCallParticipantType;
import cn.rongcloud.rce.lib.conference.IConferenceCallListener;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallEndReason;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallInfo;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallParticipantStatus;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallParticipantStatusInfo;
import cn.rongcloud.rce.lib.conference.model.PhoneContact;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.call.CallConst;
import cn.rongcloud.rce.ui.group.SelectConfig;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.PromptDialog;

import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imkit.utils.NotificationUtil;
import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the conference client's only listener while visible. Before the activity
 * goes to the floating box or finishes, it detaches itself or is replaced, so callbacks are not
 * delivered to a destroyed screen.
 */
public class ConferenceCallActivity extends Activity implements View.OnClickListener, IConferenceCallListener {
    /**
     * Tick period of the call-duration timer, in milliseconds; each tick adds one second to time.
     */
    private static final long DELAY_TIME = 1000L;
    private static final String TAG = ConferenceCallClient.class.getSimpleName();
    /**
     * Extra key and value carried by the close-system-dialogs broadcast, used to tell a Home press
     * apart from other reasons the system closes its dialogs.
     */
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    /**
     * Request code for the runtime audio-settings permission asked by toggleSpeaker;
     * onRequestPermissionsResult matches on it.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 100;
    private GridView gvConferenceMembers;
    private AlertDialog dialog;
    /**
     * Frame animation inside the calling prompt dialog; it is kept so hideCallNotifyDialog can
     * stop it before the dialog is dismissed.
     */
    private AnimationDrawable promptStartingAnim;
    // 上一个界面传来的联动ACTION
    private ConferenceAction conferenceAction = ConferenceAction.NONE;
    /**
     * Phone contacts picked before entering, and later shrunk by deletePhoneContact; shared by
     * reference with both adapters for name lookup.
     */
    private ArrayList<PhoneContact> phoneContacts;
    // 内部联系人，主持人除外
    private ArrayList<String> membersId;
    // 外部联系人
    private ArrayList<String> numbersId;
    // 当前用户的id
    private String myUserId;
    private TextView tvHostStatus;
    private TextView tvHostName;
    private AsyncImageView hostAvatar;
    private ImageView ivHostMute;
    /**
     * True when the current user started the conference; it controls the add-member placeholder,
     * the member menus, the all-mute bar and whether finishing destroys or quits.
     */
    boolean isHost;
    private TextView tvCallDuration;
    // 1000ms 更新一次
    private Runnable updateTimeRunnable;
    /**
     * Elapsed call seconds; set from the intent or from the floating box on resume, incremented by
     * UpdateTimeRunnable, and passed back to the floating box in onPause.
     */
    private int time = 0;
    /**
     * Main-thread handler created in onCreate; it drives the timer runnable, so setupTime must not
     * be called before onCreate assigns it.
     */
    private Handler handler;
    private ConferenceCallAdapter adapter;
    /**
     * Backing list for the member grid; when isHost it always begins with a placeholder entry
     * whose user id is Const.ADD_MEMBERS, and the host's own entry is kept out of it.
     */
    private List<ConferenceCallParticipantStatusInfo> participantStatusInfoList;
    // 取主持人的ID
    private String hostId;
    private TextView tvFinishConference;
    private ImageView ivFinishConference;
    private LinearLayout llConferenceBottom;
    private LinearLayout llAllMemberMute;
    private ListView statusListView;
    private ConferenceStatusAdapter statusAdapter;
    private TextView tvConferenceAllMute;
    private ImageView ivConferenceAllMute;
    /**
     * Status of the person shown in the header; it starts as DIALING so the header shows the
     * dialing text until a real status arrives.
     */
    private ConferenceCallParticipantStatus hostStatus = ConferenceCallParticipantStatus.DIALING;
    /**
     * When true, leaving the screen (Home, minimize, pause) turns the call into a floating box;
     * every path that ends the call or opens another screen of this app clears it first.
     */
    private boolean shouldShowFloat;
    /**
     * When true, onResume takes back the elapsed time from the floating box; onActivityResult
     * clears it so returning from the contact picker keeps the running local counter.
     */
    private boolean shouldRestoreFloat;
    /**
     * Set while the user has been sent to grant the overlay permission, so onPause does not float
     * again and onResume rechecks without opening settings a second time.
     */
    private boolean checkingOverlaysPermission;
    private boolean speakerOn = false;
    private boolean isAllMute = false;
    /**
     * Notification id shared by showOnGoingNotification and the clear call in onCreate, so
     * reopening the screen removes the ongoing-call notification.
     */
    public static final int CONFERENCE_CALL_NOTIFICATION_ID = 5000;
    /**
     * Home-key receiver; registered in onCreate and unregistered on finish or when the call moves
     * to the floating box.
     */
    private BroadcastReceiver mHomeKeyReceiver;

    /**
     * Builds the screen from the launch intent. The whole setup, including adapters and click
     * listeners, is skipped when there is no intent, so later callbacks assume a non-null intent.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_conference_call);
        initView();
        handler = new Handler();
        Intent intent = getIntent();
        if (intent != null) {
            // Entering the call screen makes the ongoing-call notification posted by
            // showOnGoingNotification redundant.
            NotificationUtil.clearNotification(this, CONFERENCE_CALL_NOTIFICATION_ID);
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            boolean screenOn = powerManager.isScreenOn();
            if (!screenOn) {
                // Acquiring a wake lock with ACQUIRE_CAUSES_WAKEUP and releasing it at once turns
                // the screen on without holding it on.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "bright");
                wakeLock.acquire();
                wakeLock.release();
            }
            // On Home, tries to move the call to the floating box. With permission the activity
            // finishes; without it shouldShowFloat is cleared so onPause keeps the normal screen.
            mHomeKeyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                        String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                        if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason) && shouldShowFloat) {
                            // Opens the permission settings only when a check is not already
                            // running, so repeated Home presses do not reopen settings.
                            boolean hasPermission = checkDrawOverlaysPermission(!checkingOverlaysPermission);
                            if (hasPermission)
                                ConferenceCallActivity.this.finish();
                            else {
                                //如果没有权限，回到通话界面，不显示小球
                                ConferenceCallActivity.this.shouldShowFloat = false;
                            }
                        }
                    }
                }
            };
            // Registration is wrapped because a failure here should not stop the call screen from
            // opening; unRegisterHomeKeyReceiver is wrapped the same way.
            try {
                registerReceiver(mHomeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both flags start true so that a later pause floats the call and a later resume
            // restores the time; individual branches below may clear them.
            shouldRestoreFloat = true;
            shouldShowFloat = true;
            participantStatusInfoList = new ArrayList<>();
            // The launch mode decides the branch below: initiator, acceptor or received resume, or
            // resume from the floating box or notification.
            conferenceAction = ConferenceAction.valueOf(intent.getIntExtra(Const.CONFERENCE_ACTION, -1));
            // Missing extras become empty lists so the membership lookups later never meet null.
            membersId = intent.getStringArrayListExtra(Const.ADD_MEMBERS);
            if (membersId == null)
                membersId = new ArrayList<>();
            phoneContacts = intent.getParcelableArrayListExtra(Const.ADD_PHONE_CONTACTS);
            numbersId = intent.getStringArrayListExtra(Const.ADD_NUMBERS);
            if (numbersId == null) {
                numbersId = new ArrayList<>();
            }
            // Numbers of picked phone contacts are merged into numbersId without duplicates; for
            // example, extras ["123"] plus contacts "123" and "456" give ["123","456"].
            if (phoneContacts == null) {
                phoneContacts = new ArrayList<>();
            } else {
                for (PhoneContact pc : phoneContacts) {
                    if (!numbersId.contains(pc.getPhoneNum()))
                        numbersId.add(pc.getPhoneNum());
                }
            }
            // Current user id, compared against callback user ids to detect the user's own entry
            // and own quit.
            myUserId = CacheTask.getInstance().getUserId();
            // Listener is set before createConference so an immediate starting or error callback
            // reaches this screen.
            ConferenceCallClient.getInstance().setConferenceCallListener(this);
            // Initiator: the current user is host, the conference is created, and the grid is
            // filled at once with DIALING entries for every invited id and number. These show
            // until the connected callback rebuilds them from server data.
            if (conferenceAction.equals(ConferenceAction.ACTION_CONFERENCE_INITIATOR)) {
                isHost = true;
                hostId = CacheTask.getInstance().getUserId();
                ConferenceCallClient.getInstance().createConference(membersId, numbersId);
                //添加联系人用的item，开始要放在第一个
                participantStatusInfoList.add(new ConferenceCallParticipantStatusInfo(Const.ADD_MEMBERS, ConferenceCallParticipantStatus.NONE));
                for (String memberId : membersId) {
                    participantStatusInfoList.add(new ConferenceCallParticipantStatusInfo(memberId, ConferenceCallParticipantStatus.DIALING));
                }
                // External entries use the three-argument form with a null user id; lookups for
                // them go by mobile number instead.
                for (String number : numbersId) {
                    participantStatusInfoList.add(new ConferenceCallParticipantStatusInfo(null, number, ConferenceCallParticipantStatus.DIALING));
                }
            } else if (conferenceAction.equals(ConferenceAction.ACTION_CONFERENCE_ACCEPTOR) || conferenceAction.equals(ConferenceAction.ACTION_CONFERENCE_RECEIVED_RESUME)) {
                // Acceptor or received resume: the call is already running, so the timer and
                // bottom bar start right away, and members come from status lists in the extras.
                setupTime(tvCallDuration);
                setFinishConferenceUIVisible();
                // Host id is taken from the extras; if it is empty, isHost keeps its default of
                // false.
                hostId = intent.getStringExtra(Const.HOST_ID);
                if (!TextUtils.isEmpty(hostId))
                    isHost = hostId.equals(myUserId);
                // Only an accepting non-host sees the calling prompt; the received-resume mode
                // skips it.
                if (!isHost) {// 非主持人接听，显示dialog
                    if (conferenceAction.equals(ConferenceAction.ACTION_CONFERENCE_ACCEPTOR))
                        showCallNotifyDialog();
                }
                if (isHost) {
                    tvFinishConference.setText(R.string.rce_finish_conference);
                    //添加联系人用的item，开始要放在第一个
                    participantStatusInfoList.add(new ConferenceCallParticipantStatusInfo(Const.ADD_MEMBERS, ConferenceCallParticipantStatus.NONE));
                } else {
                    tvFinishConference.setText(R.string.rce_conference_quit_conference);
                }
                // Either status list may be missing; updateParticipantsInfo skips a null list.
                ArrayList<ConferenceCallParticipantStatusInfo> internalMemberStatusInfo = intent.getParcelableArrayListExtra(Const.CONFERENCE_INTERNAL_MEMBERS_STATUS);
                ArrayList<ConferenceCallParticipantStatusInfo> externalMemberStatusInfo = intent.getParcelableArrayListExtra(Const.CONFERENCE_EXTERNAL_MEMBERS_STATUS);
                // Needs hostId to be non-null, because each internal entry is compared with it to
                // route the host's status to the header.
                updateParticipantsInfo(participantStatusInfoList, internalMemberStatusInfo, externalMemberStatusInfo);
            } else if (conferenceAction.equals(ConferenceAction.ACTION_CONFERENCE_RESUME) || getIntent().getAction().equals("cn.rongcloud.rce.intent.RESUME_CONFERENCE_CALL")) {
                setFinishConferenceUIVisible();

                // Resume: the member list is rebuilt from the client's stored conference info, not
                // from extras.
                ConferenceCallInfo conferenceCallInfo = ConferenceCallClient.getInstance().getConferenceCallInfo();
                // Without stored conference info there is nothing to show, so the flags are
                // cleared and the receiver unregistered before finishing, which keeps onPause from
                // floating an empty call.
                if (conferenceCallInfo == null) {
                    //服务端会话信息获取失败，不再进行处理
                    shouldShowFloat = false;
                    unRegisterHomeKeyReceiver();
                    finish();
                    return;
                }
                // Sets hostId, isHost, the placeholder and the members from the stored info.
                updateConferenceCallInfo(participantStatusInfoList, conferenceCallInfo);
                // Elapsed time comes from the intent first; 0 means none was passed, so the
                // floating box's counter is used instead.
                time = intent.getIntExtra(Const.TIME, 0);
                if (time == 0) {
                    time = ConferenceCallFloatBoxView.getTime();
                }
                setupTime(tvCallDuration);
            }
            // Host name and avatar load only when a host id is known; the initiator path sets it
            // to the current user.
            if (!TextUtils.isEmpty(hostId))
                updateHostInfo();
            // The adapter receives the same list object, so later add and remove calls through the
            // adapter and direct edits to the list act on shared data.
            adapter = new ConferenceCallAdapter(this, participantStatusInfoList, phoneContacts);
            gvConferenceMembers.setAdapter(adapter);
            // Grid taps either open the contact picker (placeholder) or show a context menu for a
            // member, depending on who is tapping and that member's status.
            gvConferenceMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Type, user id and mobile number are read once and captured for the menu
                    // callbacks.
                    ConferenceCallParticipantStatusInfo participantStatusInfo = (ConferenceCallParticipantStatusInfo) adapter.getItem(position);
                    ConferenceCallParticipantType type = participantStatusInfo.getType();
                    final String clickedUserId = participantStatusInfo.getUserId();
                    final String clickMobileNumber = participantStatusInfo.getMobileNumber();
                    // The placeholder is recognised by its reserved user id, not by its position.
                    if (Const.ADD_MEMBERS.equals(clickedUserId)) {
                        //添加联系人
                        shouldShowFloat = false;
                        // Opening the picker must not float the call, which is why shouldShowFloat
                        // was cleared just above; onResume sets it back.
                        if (adapter.getCount() < 16) {//目前支持最多16个联系人
                            Intent contactsIntent = new Intent(ConferenceCallActivity.this, ConferenceCallSelectContactActivity.class);
                            contactsIntent.putExtra(Const.FROM_WHERE, Const.FROM_CONFERENCE_CALL);
                            // Members already in the call are passed as preselected ids so the
                            // picker treats them as already chosen.
                            ArrayList<String> uncheckableList = new ArrayList<>(membersId);
                            // The picker's cap comes from CallConst.CONFERENCE_MAX_PERSON,
                            // separate from the grid-size check above.
                            SelectConfig selectConfig = new SelectConfig();
                            selectConfig.setMaxCount(CallConst.CONFERENCE_MAX_PERSON);
                            selectConfig.addSelectedIds(uncheckableList);
                            contactsIntent.putExtra("selectConfig", selectConfig);
                            // The picked phone contacts are sent back so a second invite shows
                            // them as already chosen; onActivityResult then skips numbers already
                            // in numbersId.
                            contactsIntent.putExtra("selectedPhoneContacts", phoneContacts);    // 传递进入时的联系人，第二次邀请时，显示
                            startActivityForResult(contactsIntent, Const.REQUEST_CODE_CONFERENCE_ADD_MEMBER);
                        }
                    } else {
                        //成员操作(禁用/取消禁用，添加/移除／重新邀请)
                        //除了主持人 和 自己可以对列表中的人进行操作
                        if (isHost || (type == ConferenceCallParticipantType.INTERNAL && clickedUserId.equals(myUserId))) {
                            // Menus, by status: CONNECTED offers mute or remove, MUTE offers
                            // unmute or remove, DIALING/RINGING/QUIT offer nothing, and any other
                            // status offers redial or remove. The user's own entry always goes to
                            // showMyOptions.
                            ConferenceCallParticipantStatus status = participantStatusInfo.getStatus();
                            if (type == ConferenceCallParticipantType.INTERNAL && clickedUserId.equals(myUserId)) {
                                showMyOptions(false, status);
                            } else if (status.equals(ConferenceCallParticipantStatus.CONNECTED)) {
                                // Menu index 0 is the status action and index 1 is remove; the
                                // listener below relies on that order.
                                final String[] items = new String[2];
                                items[0] = getString(R.string.rce_conference_mute);
                                items[1] = getString(R.string.rce_conference_remove_participant);
                                OptionsPopupDialog.newInstance(ConferenceCallActivity.this, items)
                                        .setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                                            @Override
                                            public void onOptionsItemClicked(int which) {
                                                // The client receives both user id and mobile number
                                                // and picks whichever applies to the member's type.
                                                if (which == 0) {
                                                    ConferenceCallClient.getInstance().setMute(true, clickedUserId, clickMobileNumber);
                                                } else if (which == 1) {
                                                    ConferenceCallClient.getInstance().removeParticipant(clickedUserId, clickMobileNumber);
                                                }
                                            }
                                        }).show();
                            } else if (status.equals(ConferenceCallParticipantStatus.MUTE)) {
                                final String[] items = new String[2];
                                items[0] = getString(R.string.rce_conference_un_mute);
                                items[1] = getString(R.string.rce_conference_remove_participant);
                                OptionsPopupDialog.newInstance(ConferenceCallActivity.this, items)
                                        .setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                                            @Override
                                            public void onOptionsItemClicked(int which) {
                                                if (which == 0) {
                                                    ConferenceCallClient.getInstance().setMute(false, clickedUserId, clickMobileNumber);
                                                } else if (which == 1) {
                                                    ConferenceCallClient.getInstance().removeParticipant(clickedUserId, clickMobileNumber);
                                                }
                                            }
                                        }).show();
                            } else if (status.equals(ConferenceCallParticipantStatus.DIALING) || status.equals(ConferenceCallParticipantStatus.RINGING) || status.equals(ConferenceCallParticipantStatus.QUIT)) {
                                //禁用菜单
                            } else {
                                // Other statuses, for example hung up or busy, end the call for
                                // that member, so redial is offered in place of mute.
                                final String[] items = new String[2];
                                items[0] = getString(R.string.rce_conference_recall);
                                items[1] = getString(R.string.rce_conference_remove_participant);
                                OptionsPopupDialog.newInstance(ConferenceCallActivity.this, items)
                                        .setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                                            @Override
                                            public void onOptionsItemClicked(int which) {
                                                if (which == 0) {
                                                    ConferenceCallClient.getInstance().redialUser(clickedUserId, clickMobileNumber);
                                                } else if (which == 1) {
                                                    ConferenceCallClient.getInstance().removeParticipant(clickedUserId, clickMobileNumber);
                                                }
                                            }
                                        }).show();
                            }
                        }
                    }
                }
            });
            // Host avatar, finish button and all-mute button share the onClick switch below.
            hostAvatar.setOnClickListener(this);
            ivFinishConference.setOnClickListener(this);
            ivConferenceAllMute.setOnClickListener(this);
            // Status log list; each participant update is appended here as well as applied to the
            // grid.
            statusAdapter = new ConferenceStatusAdapter(this, phoneContacts);
            statusListView.setAdapter(statusAdapter);
        }
    }

    /**
     * All views are looked up once here and must exist in the conference-call layout; onCreate
     * calls this before using any of them.
     */
    private void initView() {
        tvHostName = (TextView) findViewById(R.id.tv_call_conference_name);
        hostAvatar = (AsyncImageView) findViewById(R.id.iv_call_conference_host_avatar);
        gvConferenceMembers = (GridView) findViewById(R.id.gv_call_conference_members);
        tvFinishConference = (TextView) findViewById(R.id.tv_conference_finish);
        ivFinishConference = (ImageView) findViewById(R.id.iv_finish_conference);
        tvConferenceAllMute = (TextView) findViewById(R.id.tv_conference_all_mute);
        ivConferenceAllMute = (ImageView) findViewById(R.id.iv_conference_all_mute);
        llConferenceBottom = (LinearLayout) findViewById(R.id.ll_conference_call_bottom);
        llAllMemberMute = (LinearLayout) findViewById(R.id.ll_all_member_mute);
        tvCallDuration = (TextView) findViewById(R.id.tv_call_conference_duration);
        tvHostStatus = (TextView) findViewById(R.id.tv_call_conference_host_status);
        ivHostMute = (ImageView) findViewById(R.id.iv_conference_host_mute);
        statusListView = (ListView) findViewById(R.id.lv_status);
    }

    /**
     * Adds server-provided members to the grid list and the id lists. An internal entry matching
     * hostId only updates hostStatus. External entries are appended without a duplicate check, so
     * callers pass fresh lists.
     */
    private void updateParticipantsInfo(List<ConferenceCallParticipantStatusInfo> participantStatusInfoList, List<ConferenceCallParticipantStatusInfo> internalMemberStatusInfo, List<ConferenceCallParticipantStatusInfo> externalMemberStatusInfo) {
        // 更新内部联系人
        if (internalMemberStatusInfo != null) {
            for (ConferenceCallParticipantStatusInfo statusInfo : internalMemberStatusInfo) {
                // 主持人用另外的方式显示
                if (hostId.equals(statusInfo.getUserId())) {
                    // The host is shown in the header, so hostStatus is the only state taken from
                    // their entry.
                    hostStatus = statusInfo.getStatus();
                } else {
                    participantStatusInfoList.add(statusInfo);
                    // membersId gets the same ids the grid shows, so membership checks in
                    // isInConferenceCall match the grid.
                    membersId.add(statusInfo.getUserId());
                }
            }
        }
        // 更新外部联系人
        if (externalMemberStatusInfo != null) {
            for (ConferenceCallParticipantStatusInfo statusInfo : externalMemberStatusInfo) {
                participantStatusInfoList.add(statusInfo);
                numbersId.add(statusInfo.getMobileNumber());
            }
        }
    }

    /**
     * Fetches the host's staff record asynchronously. Name, avatar and status text change only
     * once the fetch succeeds, on the UI thread.
     */
    private void updateHostInfo() {
        // On failure nothing is overridden, so the header keeps its layout defaults.
        UserTask.getInstance().getStaffInfo(hostId, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                tvHostName.setText(getString(R.string.rce_conference_host) + "  " + staffInfo.getName());
                hostAvatar.setAvatar(Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(staffInfo)));
                // Status is applied after the name so the header updates in one go when the data
                // arrives.
                updateHostStatus();
            }
        });
    }

    /**
     * Maps hostStatus to header views: dialing text, hang-up text, no-answer text, or the mute
     * icon. Each call first resets to text visible and icon hidden, so a previous mute icon does
     * not stay.
     */
    private void updateHostStatus() {
        // Reset first; the branches below hide or show only what differs from this default.
        tvHostStatus.setVisibility(View.VISIBLE);
        ivHostMute.setVisibility(View.GONE);
        // Statuses not listed, such as NONE or QUIT, keep the reset state and the previous text.
        if (hostStatus.equals(ConferenceCallParticipantStatus.DIALING) || hostStatus.equals(ConferenceCallParticipantStatus.RINGING))
            tvHostStatus.setText(getString(R.string.rce_conference_dialing));
        else if (hostStatus.equals(ConferenceCallParticipantStatus.CONNECTED)) {
            tvHostStatus.setVisibility(View.GONE);//暂时不显示“已接听”
        } else if (hostStatus.equals(ConferenceCallParticipantStatus.DENIED)
                || hostStatus.equals(ConferenceCallParticipantStatus.HANG_UP))
            tvHostStatus.setText(getString(R.string.rce_conference_hang_up));
        else if (hostStatus.equals(ConferenceCallParticipantStatus.BUSY) || hostStatus.equals(ConferenceCallParticipantStatus.NOT_ANSWERED)
                || hostStatus.equals(ConferenceCallParticipantStatus.OUT_OF_SERVICE) || hostStatus.equals(ConferenceCallParticipantStatus.POWER_OFF))
            tvHostStatus.setText(getString(R.string.rce_conference_no_answer));//这都没有接听
        else if (hostStatus.equals(ConferenceCallParticipantStatus.MUTE)) {
            tvHostStatus.setVisibility(View.GONE);
            ivHostMute.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resume path: the initiator recorded by the server becomes the host, and the user is host
     * when their id matches it.
     */
    private void updateConferenceCallInfo(List<ConferenceCallParticipantStatusInfo> participantStatusInfoList, ConferenceCallInfo conferenceCallInfo) {
        hostId = conferenceCallInfo.getInitiator();
        if (!TextUtils.isEmpty(hostId))
            isHost = hostId.equals(myUserId);
        // Called after isHost is set so the bottom bar shows the stop or quit button and the
        // all-mute bar correctly.
        setFinishConferenceUIVisible();
        // The placeholder is added before the members so it stays at index 0.
        if (isHost) {
            //添加联系人用的item，开始要放在第一个
            participantStatusInfoList.add(new ConferenceCallParticipantStatusInfo(Const.ADD_MEMBERS, ConferenceCallParticipantStatus.NONE));
            tvFinishConference.setText(R.string.rce_finish_conference);
        } else
            tvFinishConference.setText(R.string.rce_conference_quit_conference);
        // hostId is set above, which updateParticipantsInfo requires.
        updateParticipantsInfo(participantStatusInfoList, conferenceCallInfo.getParticipantStatusList(), conferenceCallInfo.getExternalParticipantStatusList());
    }

    /**
     * Exposes the elapsed seconds for callers outside the activity.
     */
    public int getTime() {
        return time;
    }

    /**
     * Starts the one-second timer on the given view, cancelling any earlier runnable first so two
     * timers never both advance time.
     */
    public void setupTime(TextView tvTime) {
        if (updateTimeRunnable != null)
            handler.removeCallbacks(updateTimeRunnable);
        updateTimeRunnable = new UpdateTimeRunnable(tvTime);
        // The first run happens at once and counts one second, for example time 0 shows "00:01"
        // right away.
        handler.post(updateTimeRunnable);
    }

    /**
     * Timer tick: adds a second, writes the formatted duration and posts itself again, so the loop
     * runs until its callbacks are removed.
     */
    private class UpdateTimeRunnable implements Runnable {
        private TextView timeView;

        public UpdateTimeRunnable(TextView timeView) {
            this.timeView = timeView;
        }

        @Override
        public void run() {
            // The shared time field is incremented, so the value handed to the floating box in
            // onPause includes every tick.
            time++;
            // From one hour on, hours are shown without padding: 3725 seconds gives "1:02:05".
            // Below that it is minutes and seconds: 125 gives "02:05".
            if (time >= 3600) {
                timeView.setText(String.format("%d:%02d:%02d", time / 3600, time % 3600 / 60, time % 60));
            } else {
                timeView.setText(String.format("%02d:%02d", time % 3600 / 60, time % 60));
            }
            // Re-posts itself; onDestroy and setupTime stop the loop through removeCallbacks.
            handler.postDelayed(this, DELAY_TIME);
        }
    }

    /**
     * Stops the prompt animation, detaches the listener unless the call is floating, and cancels
     * the timer.
     */
    @Override
    protected void onDestroy() {
        hideCallNotifyDialog();
        // When shouldShowFloat is still true, the listener registration is left as it is.
        if (!shouldShowFloat)
            ConferenceCallClient.getInstance().setConferenceCallListener(null);
        // Without this the runnable would keep posting and would hold the activity after
        // destruction.
        handler.removeCallbacks(updateTimeRunnable);
        super.onDestroy();
    }

    /**
     * Shows the calling prompt with an animated image. The first text line differs for host and
     * non-host, and the middle part is highlighted with HTML font markup.
     */
    private void showCallNotifyDialog() {
        // The dialog is kept in a field so hideCallNotifyDialog can dismiss it from callbacks.
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        // The window's content is replaced after show(), so the custom layout takes the place of
        // the default alert content.
        Window window = dialog.getWindow();
        window.setContentView(R.layout.rce_conference_call_notify_dialog);
        TextView tvCallNotify = (TextView) window.findViewById(R.id.tvCallNotify);
        if (isHost) {
            //如果是主持人
            tvCallNotify.setText(Html.fromHtml(getString(R.string.rce_conference_call_dialing1) + "<font color='#3595FF'>"
                    + getString(R.string.rce_conference_call_dialing2) + "</font>" + getString(R.string.rce_conference_call_dialing3)));
        } else {
            //如果不是主持人
            tvCallNotify.setText(Html.fromHtml(getString(R.string.rce_conference_call_dialing) + "<font color='#3595FF'>"
                    + getString(R.string.rce_conference_call_dialing2) + "</font>" + getString(R.string.rce_conference_call_dialing3)));
        }
        // The image's drawable must be an AnimationDrawable in the layout, otherwise this cast
        // fails.
        ImageView imageView = (ImageView) window.findViewById(R.id.ivCallNotify);
        promptStartingAnim = (AnimationDrawable) imageView.getDrawable();
        promptStartingAnim.start();
    }

    /**
     * Safe to call repeatedly: both fields are nulled after use, so later callbacks such as a
     * connect or a self-CONNECTED update do nothing.
     */
    private void hideCallNotifyDialog() {
        if (promptStartingAnim != null) {
            promptStartingAnim.stop();
            promptStartingAnim = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Membership by type: internal entries are checked by user id in membersId, external entries
     * by mobile number in numbersId.
     */
    private boolean isInConferenceCall(ConferenceCallParticipantStatusInfo participantStatusInfo) {
        if (participantStatusInfo.getType().equals(ConferenceCallParticipantType.INTERNAL))
            return membersId.contains(participantStatusInfo.getUserId());
        return numbersId.contains(participantStatusInfo.getMobileNumber());
    }

    /**
     * Records a newly seen participant in the right id list; onParticipantStatusUpdate calls it
     * only when isInConferenceCall returned false.
     */
    private void updateParticipantInfo(ConferenceCallParticipantStatusInfo participantStatusInfo) {
        //只针对新加入的成员
        if (participantStatusInfo.getType().equals(ConferenceCallParticipantType.INTERNAL))
            membersId.add(participantStatusInfo.getUserId());
        else
            numbersId.add(participantStatusInfo.getMobileNumber());
    }

    /**
     * Turns the picker's result into an invite for ids and numbers not already in the call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared whatever the result, so the following onResume keeps the local time rather than
        // reading it from the floating box.
        shouldRestoreFloat = false;
        // The contact picker is started with request code REQUEST_CODE_CONFERENCE_ADD_MEMBER.
        if (resultCode == RESULT_OK && requestCode == Const.REQUEST_CODE_CONFERENCE_ADD_MEMBER) {
            // A successful result without data means nothing was picked.
            if (data == null) {
                return;
            }
            // Only new user ids are collected; for example, picking A and B while A is already a
            // member invites only B.
            ArrayList<String> addMembers = new ArrayList<String>();
            List<StaffInfo> selectedContacts = data.getParcelableArrayListExtra("selectedContacts");
            if (selectedContacts != null && selectedContacts.size() > 0) {
                for (StaffInfo staffInfo : selectedContacts) {
                    if (!membersId.contains(staffInfo.getUserId())) {
                        // 新增的人员
                        addMembers.add(staffInfo.getUserId());
                    }
                }
            }

            // Phone numbers are filtered against numbersId in the same way.
            ArrayList<String> addNumbers = new ArrayList<>();
            @SuppressWarnings("unchecked")
            ArrayList<PhoneContact> selectedPhoneContacts = data.getParcelableArrayListExtra("selectedPhoneContacts");
            if (selectedPhoneContacts != null && selectedPhoneContacts.size() > 0) {
                for (PhoneContact pc : selectedPhoneContacts) {
                    if (!numbersId.contains(pc.getPhoneNum()))
                        addNumbers.add(pc.getPhoneNum());
                }
            }

            // The invite is sent only when at least one list is non-empty; both lists are passed
            // even when one is empty.
            if ((addMembers != null && addMembers.size() > 0) || (addNumbers != null && addNumbers.size() > 0)) {
                ConferenceCallClient.getInstance().inviteParticipants(addMembers, addNumbers);
            }
        }
    }

    /**
     * Client callback once a created conference starts: starts the timer, shows the calling prompt
     * and reveals the bottom controls.
     */
    @Override
    public void onConferenceCallStarting() {
        // 开始显示呼叫者状态
        setupTime(tvCallDuration);
        showCallNotifyDialog();
        setFinishConferenceUIVisible();
    }

    /**
     * Rebuilds all member state from the server info. The id lists and the grid list are cleared
     * first, so stale DIALING entries from creation are dropped.
     */
    @Override
    public void onConferenceCallConnected(ConferenceCallInfo conferenceCallInfo) {
        hideCallNotifyDialog();
        // The id lists are rebuilt alongside the grid so isInConferenceCall stays in step with it.
        membersId.clear();
        numbersId.clear();
        participantStatusInfoList.clear();
        // The placeholder is re-added first so it stays at index 0 after the rebuild.
        if (isHost) {//如果是主持人,永远保留添加联系人用的item
            participantStatusInfoList.add(new ConferenceCallParticipantStatusInfo(Const.ADD_MEMBERS, ConferenceCallParticipantStatus.NONE));
        }
        // The internal list is iterated without a null check, unlike the external list below.
        List<ConferenceCallParticipantStatusInfo> internalMemberStatusInfo = conferenceCallInfo.getParticipantStatusList();
        for (ConferenceCallParticipantStatusInfo statusInfo : internalMemberStatusInfo) {
            // The current user's entry goes to the header status, not the grid; here the entry is
            // matched by myUserId, not hostId.
            if (statusInfo.getUserId().equals(myUserId)) {
                hostStatus = statusInfo.getStatus();
                updateHostStatus();
            } else {
                participantStatusInfoList.add(statusInfo);
                if (!membersId.contains(statusInfo.getUserId()))
                    membersId.add(statusInfo.getUserId());
            }
        }
        // External entries may be absent; when present they are added, with numbers recorded once
        // each.
        List<ConferenceCallParticipantStatusInfo> externalMemberStatusInfo = conferenceCallInfo.getExternalParticipantStatusList();
        if (externalMemberStatusInfo != null) {
            for (ConferenceCallParticipantStatusInfo statusInfo : externalMemberStatusInfo) {
                participantStatusInfoList.add(statusInfo);
                if (!numbersId.contains(statusInfo.getMobileNumber()))
                    numbersId.add(statusInfo.getMobileNumber());
            }
        }
        // The adapter is refreshed with the rebuilt list in one call.
        adapter.updateParticipants(participantStatusInfoList);
    }

    /**
     * Applies one participant change: it is logged to the status list, then applied to the header
     * or the grid depending on whose entry it is.
     */
    @Override
    public void onParticipantStatusUpdate(ConferenceCallParticipantStatusInfo participantStatusInfo) {
        // Every update is logged, including host and own updates, and the list is scrolled to the
        // newest row.
        statusAdapter.addParticipantStatusInfo(participantStatusInfo);
        statusListView.smoothScrollToPosition(statusListView.getCount() - 1);
        String updateUserId = participantStatusInfo.getUserId();
        ConferenceCallParticipantStatus status = participantStatusInfo.getStatus();
        // The prompt closes once the current user is connected.
        if (myUserId.equals(updateUserId) && status.equals(ConferenceCallParticipantStatus.CONNECTED))
            hideCallNotifyDialog();
        // Host updates change only the header; they never add the host to the grid.
        if (hostId.equals(updateUserId)) {
            hostStatus = status;
            updateHostStatus();
        } else {
            // Own quit ends this screen without floating; another member's quit removes them from
            // every list.
            if (myUserId.equals(updateUserId) && status.equals(ConferenceCallParticipantStatus.QUIT)) {
                shouldShowFloat = false;
                Toast.makeText(ConferenceCallActivity.this, getString(R.string.rce_conference_finished), Toast.LENGTH_SHORT).show();
                finish();
            } else if (status.equals(ConferenceCallParticipantStatus.QUIT)) {
                // Removal goes by type: internal by user id, external by number, along with the
                // matching phone contact so adapters stop showing its name.
                if (participantStatusInfo.getType().equals(ConferenceCallParticipantType.INTERNAL)) {
                    membersId.remove(updateUserId);
                } else {
                    numbersId.remove(participantStatusInfo.getMobileNumber());
                    deletePhoneContact(participantStatusInfo.getMobileNumber());
                }
                adapter.removeParticipant(participantStatusInfo);
            } else {
                // A known participant is updated in place; an unknown one is recorded in the id
                // lists first and then appended to the grid.
                if (isInConferenceCall(participantStatusInfo))
                    adapter.updateParticipant(participantStatusInfo, gvConferenceMembers);
                else {
                    updateParticipantInfo(participantStatusInfo);
                    adapter.addParticipant(participantStatusInfo);
                }
            }
        }
    }

    /**
     * Removes the first phone contact with the given number; the loop breaks at once so the list
     * is not iterated again after being modified.
     */
    private void deletePhoneContact(String mobileNumber) {
        for (PhoneContact pc : phoneContacts) {
            if (mobileNumber.equals(pc.getPhoneNum())) {
                phoneContacts.remove(pc);
                break;
            }
        }
    }

    /**
     * Shows a reason-specific toast and closes the screen; shouldShowFloat is cleared so onPause
     * does not float a call that has ended.
     */
    @Override
    public void onConferenceCallTerminate(ConferenceCallEndReason reason) {
        if (reason.equals(ConferenceCallEndReason.ALL_HANG_UP))
            Toast.makeText(ConferenceCallActivity.this, getString(R.string.rce_conference_end_all_hang_up), Toast.LENGTH_SHORT).show();
        else if (reason.equals(ConferenceCallEndReason.TIME_OUT))
            Toast.makeText(ConferenceCallActivity.this, getString(R.string.rce_conference_end_time_out), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(ConferenceCallActivity.this, getString(R.string.rce_conference_finished), Toast.LENGTH_SHORT).show();
        shouldShowFloat = false;
        finish();
    }

    /**
     * Leaving the screen: when floating is allowed and permitted, hands the call to the floating
     * box, finishes, and posts an ongoing notification to return.
     */
    @Override
    protected void onPause() {
        // A finishing activity no longer needs Home-key events.
        if (isFinishing()) {
            unRegisterHomeKeyReceiver();
        }
        // Skipped while a permission check is running; checkDrawOverlaysPermission(true) may send
        // the user to settings and set that flag.
        if (shouldShowFloat && (!checkingOverlaysPermission) && checkDrawOverlaysPermission(true)) {
            // The listener is detached before the floating box is shown, so this activity receives
            // no more callbacks.
            ConferenceCallClient.getInstance().setConferenceCallListener(null);
            // Only the speaker state is saved into the bundle; elapsed time is passed separately.
            Bundle bundle = new Bundle();
            onSaveFloatBoxState(bundle);
            ConferenceCallFloatBoxView.showFloatBox(this.getApplicationContext(), bundle, time);
            // When the pause came from an explicit finish, the receiver was already unregistered
            // above.
            if (!isFinishing()) {
                finish();
                unRegisterHomeKeyReceiver();
            }
            // The notification is posted even when the activity was already finishing, so the user
            // can still return.
            showOnGoingNotification();
        }
        super.onPause();
    }

    /**
     * Posts the ongoing-call notification. Its intent carries only the resume action that onCreate
     * checks for, and it is marked immutable.
     */
    private void showOnGoingNotification() {
        Intent null_intent = new Intent();
        null_intent.setAction("cn.rongcloud.rce.intent.RESUME_CONFERENCE_CALL");
        // FLAG_UPDATE_CURRENT refreshes any earlier pending intent with the same request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1000, null_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Uses the same id that onCreate clears.
        NotificationUtil.showNotification(this, getString(R.string.rce_conference_call_active), getString(R.string.rce_conference_call_on_going), pendingIntent, CONFERENCE_CALL_NOTIFICATION_ID, 4);
    }

    /**
     * Unregistering twice throws, so the exception is swallowed; both onPause and the
     * resume-failure path may call this.
     */
    private void unRegisterHomeKeyReceiver() {
        try {
            if (mHomeKeyReceiver != null) {
                unregisterReceiver(mHomeKeyReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Coming back: takes back the time from the floating box unless returning from the picker,
     * re-registers as listener, and re-arms both float flags.
     */
    @Override
    protected void onResume() {
        super.onResume();
        RceLog.d(TAG, "ConferenceCallActivity onResume");
        if (shouldRestoreFloat) {
            // hideFloatBox returns the box's elapsed seconds, so the timer continues from where
            // the box left off.
            time = ConferenceCallFloatBoxView.hideFloatBox();
        }
        // Re-registered on every resume because onPause may have detached it.
        ConferenceCallClient.getInstance().setConferenceCallListener(this);
        shouldRestoreFloat = true;
        shouldShowFloat = true;
        // Rechecks without opening settings; if the user granted the permission meanwhile, the
        // checking flag is cleared.
        if (checkingOverlaysPermission) {
            checkDrawOverlaysPermission(false);
        }
    }

    /**
     * Minimizes only when overlays are allowed; the actual floating happens in onPause as the
     * activity finishes.
     */
    public void onMinimizeClick(View view) {
        boolean hasPermission = checkDrawOverlaysPermission(true);
        if (hasPermission)
            finish();
    }

    /**
     * Returns whether overlays may be drawn and may send the user to settings. Only one device
     * brand or API level 23 and up is actually checked; other devices count as permitted.
     */
    private boolean checkDrawOverlaysPermission(boolean goSetting) {
        boolean hasPermission = true;
        // The brand test lower-cases Build.BRAND so any capitalisation matches.
        if (Build.BRAND.toLowerCase().contains("xiaomi") || Build.VERSION.SDK_INT >= 23) {
            hasPermission = PermissionCheckUtil.canDrawOverlays(ConferenceCallActivity.this, goSetting);
            if (hasPermission)
                checkingOverlaysPermission = false;
            else {
                // When denied, the checking flag is set unless settings were requested on that
                // brand, where a toast explains the problem instead.
                if (!goSetting || !Build.BRAND.toLowerCase().contains("xiaomi"))
                    checkingOverlaysPermission = true;
                else
                    Toast.makeText(ConferenceCallActivity.this, R.string.rce_conference_float_window_not_allowed, Toast.LENGTH_SHORT).show();
            }
        } else
            checkingOverlaysPermission = false;
        return hasPermission;
    }

    /**
     * Saves speaker state for the floating box and returns the launching intent's action; onPause
     * ignores the return value.
     */
    public String onSaveFloatBoxState(Bundle bundle) {
        bundle.putBoolean(Const.SPEAKER_ON, speakerOn);
        return getIntent().getAction();
    }

    /**
     * Asks for confirmation. On yes, the initiator destroys the conference and anyone else quits.
     * Floating is disabled before finishing because the call is over.
     */
    private void finishConference(final boolean isInitiator) {
        // The prompt text matches the action: stop for the initiator, quit for others.
        PromptDialog promptDialog = PromptDialog.newInstance(ConferenceCallActivity.this, "", isInitiator ? getString(R.string.rce_conference_whether_stop) : getString(R.string.rce_conference_whether_quit));
        promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                if (isInitiator)
                    ConferenceCallClient.getInstance().destroy();
                else
                    ConferenceCallClient.getInstance().quit();
                shouldShowFloat = false;
                finish();
            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });
        promptDialog.show();
    }

    /**
     * Flips the speakerphone. If the permission is missing, it only requests it, and the user must
     * tap again after granting.
     */
    private void toggleSpeaker(Context context) {
        String[] permissions = {Manifest.permission.MODIFY_AUDIO_SETTINGS};
        if (!PermissionCheckUtil.checkPermissions(this, permissions)) {
            PermissionCheckUtil.requestPermissions(this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
            // In-call mode is set before toggling so the speaker route applies to the call audio.
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
            // Read back from the audio manager so the menu label and floating-box state match the
            // real route.
            speakerOn = audioManager.isSpeakerphoneOn();
        }
    }

    /**
     * Dispatches by view id; the avatar menu is host-only, so tapping the header as a member does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_call_conference_host_avatar) {
            if (isHost) {
                showMyOptions(true, hostStatus);
            }
        } else if (v.getId() == R.id.iv_finish_conference) {
            finishConference(isHost);
        } else if (v.getId() == R.id.iv_conference_all_mute) {
            setAllMemberMute();
        }
    }

    /**
     * Toggles muting for everyone. The button label and icon flip at once, and setMute is sent
     * only for grid entries currently CONNECTED (muting) or MUTE (unmuting).
     */
    private void setAllMemberMute() {
        // isAllMute tracks only this button's state; single-member mutes do not change it.
        if (!isAllMute) {
            tvConferenceAllMute.setText(getString(R.string.rce_conference_un_mute));
            ivConferenceAllMute.setImageResource(R.drawable.rce_selector_conference_cancel_mute);
            isAllMute = true;
            //禁言内部成员
            if (membersId.size() > 0) {
                // For each internal id, the matching grid entries are scanned; internal entries
                // are muted by user id with a null number.
                for (String uid : membersId) {
                    for (ConferenceCallParticipantStatusInfo pc : participantStatusInfoList) {
                        if (uid.equals(pc.getUserId()) && pc.getStatus().equals(ConferenceCallParticipantStatus.CONNECTED)) {
                            ConferenceCallClient.getInstance().setMute(true, uid, null);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            //禁言外部成员
            if (numbersId.size() > 0) {
                // External members are matched by mobile number and muted with a null user id.
                for (String number : numbersId) {
                    for (ConferenceCallParticipantStatusInfo pc : participantStatusInfoList) {
                        if (number.equals(pc.getMobileNumber()) && pc.getStatus().equals(ConferenceCallParticipantStatus.CONNECTED)) {
                            ConferenceCallClient.getInstance().setMute(true, null, number);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        } else {
            // Unmute path: mirrors the above but targets entries whose status is MUTE.
            tvConferenceAllMute.setText(getString(R.string.rce_conference_all_mute));
            ivConferenceAllMute.setImageResource(R.drawable.rce_selector_conference_all_mute);
            isAllMute = false;
            //取消禁用内部成员
            if (membersId.size() > 0) {
                for (String uid : membersId) {
                    for (ConferenceCallParticipantStatusInfo pc : participantStatusInfoList) {
                        if (uid.equals(pc.getUserId()) && pc.getStatus().equals(ConferenceCallParticipantStatus.MUTE)) {
                            ConferenceCallClient.getInstance().setMute(false, uid, null);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            //取消禁用外部成员
            if (numbersId.size() > 0) {
                for (String number : numbersId) {
                    for (ConferenceCallParticipantStatusInfo pc : participantStatusInfoList) {
                        if (number.equals(pc.getMobileNumber()) && pc.getStatus().equals(ConferenceCallParticipantStatus.MUTE)) {
                            ConferenceCallClient.getInstance().setMute(false, null, number);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the current user's own menu. Index 0 mutes or unmutes, index 1 toggles the speaker,
     * and the last item calls finishConference. DIALING, RINGING and QUIT show no menu, and other
     * statuses offer redial or leave.
     */
    private void showMyOptions(final boolean isInitiator, ConferenceCallParticipantStatus status) {
        if (status.equals(ConferenceCallParticipantStatus.CONNECTED)) {
            final String[] items = new String[3];
            items[0] = getString(R.string.rce_conference_mute);
            // The speaker label reflects speakerOn, which toggleSpeaker keeps current.
            items[1] = speakerOn ? getString(R.string.rce_conference_speaker_off) : getString(R.string.rce_conference_speaker_on);
            // The third label depends on whether the menu was opened from the host header.
            items[2] = isInitiator ? getString(R.string.rce_finish_conference) : getString(R.string.rce_conference_quit);
            OptionsPopupDialog.newInstance(ConferenceCallActivity.this, items)
                    .setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                        @Override
                        public void onOptionsItemClicked(int which) {
                            // Own mute goes through the same client call as muting others, using
                            // myUserId with no number.
                            if (which == 0) {
                                ConferenceCallClient.getInstance().setMute(true, myUserId, null);
                            } else if (which == 1) {
                                toggleSpeaker(ConferenceCallActivity.this);
                            } else if (which == 2) {
                                finishConference(isInitiator);
                            }
                        }
                    }).show();
        } else if (status.equals(ConferenceCallParticipantStatus.MUTE)) {
            final String[] items = new String[3];
            items[0] = getString(R.string.rce_conference_un_mute);
            items[1] = speakerOn ? getString(R.string.rce_conference_speaker_off) : getString(R.string.rce_conference_speaker_on);
            items[2] = getString(R.string.rce_conference_quit);
            OptionsPopupDialog.newInstance(ConferenceCallActivity.this, items)
                    .setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                        @Override
                        public void onOptionsItemClicked(int which) {
                            if (which == 0) {
                                ConferenceCallClient.getInstance().setMute(false, myUserId, null);
                            } else if (which == 1) {
                                toggleSpeaker(ConferenceCallActivity.this);
                            } else if (which == 2) {
                                finishConference(isInitiator);
                            }
                        }
                    }).show();
        } else if (status.equals(ConferenceCallParticipantStatus.DIALING) || status.equals(ConferenceCallParticipantStatus.RINGING) || status.equals(ConferenceCallParticipantStatus.QUIT)) {
            //禁用菜单
        } else {
            // Disconnected states offer redialling oneself; index 1 leaves or finishes through the
            // confirmation dialog.
            final String[] items = new String[2];
            items[0] = getString(R.string.rce_conference_recall);
            items[1] = getString(R.string.rce_conference_quit);
            OptionsPopupDialog.newInstance(ConferenceCallActivity.this, items)
                    .setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                        @Override
                        public void onOptionsItemClicked(int which) {
                            if (which == 0) {
                                ConferenceCallClient.getInstance().redialUser(myUserId, null);
                            } else if (which == 1) {
                                finishConference(isInitiator);
                            }
                        }
                    }).show();
        }
    }

    /**
     * Shows the bottom bar; the host gets the stop icon and the all-mute bar, others get the quit
     * icon and no all-mute bar.
     */
    private void setFinishConferenceUIVisible() {
        llConferenceBottom.setVisibility(View.VISIBLE);
        // Reads isHost, so callers set isHost before calling this.
        if (isHost) {
            ivFinishConference.setImageResource(R.drawable.rce_selector_conference_call_stop);
            llAllMemberMute.setVisibility(View.VISIBLE);
        } else {
            ivFinishConference.setImageResource(R.drawable.rce_selector_conference_call_quit);
            llAllMemberMute.setVisibility(View.GONE);
        }
    }

    /**
     * A failed create always closes the screen with a reason toast. For other operations, a
     * missing conference or membership ends the call, and ADD failures only toast.
     */
    @Override
    public void onError(ConferenceCallOperation operation, ConferenceCallErrorCode code) {
        // CREATE is checked first, so create errors never reach the not-exist branch below.
        if (operation.equals(ConferenceCallOperation.CREATE)) {
            if (code.equals(ConferenceCallErrorCode.GROUP_NOT_EXIST)) {
                Toast.makeText(this, getString(R.string.rce_conference_error_group_not_exist), Toast.LENGTH_SHORT).show();
            } else if (code.equals(ConferenceCallErrorCode.MEMBER_BUSY)) {
                Toast.makeText(this, getString(R.string.rce_conference_error_member_busy), Toast.LENGTH_SHORT).show();
            } else if (code.equals(ConferenceCallErrorCode.MEMBER_NOT_IN_GROUP)) {
                Toast.makeText(this, getString(R.string.rce_conference_error_member_not_in_group), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.rce_conference_error_create_failed), Toast.LENGTH_SHORT).show();
            }
            // The conference never existed, so nothing should float.
            shouldShowFloat = false;
            finish();
        } else if (code.equals(ConferenceCallErrorCode.CONFERENCE_NOT_EXIST) || code.equals(ConferenceCallErrorCode.MEMBER_NOT_IN_CONFERENCE)) {
            // Any operation failing because the conference or the user's membership is gone ends
            // the screen.
            stopConference();
        } else if (operation.equals(ConferenceCallOperation.ADD)) {
            // Invite errors leave the call running and only report the failure.
            if (code.equals(ConferenceCallErrorCode.MEMBER_BUSY)) {
                Toast.makeText(ConferenceCallActivity.this, getString(R.string.rce_conference_error_member_busy), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ConferenceCallActivity.this, getString(R.string.rce_conference_error_add_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Ends the screen without floating and shows the generic finished toast.
     */
    private void stopConference() {
        shouldShowFloat = false;
        Toast.makeText(ConferenceCallActivity.this, getString(R.string.rce_conference_finished), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the speaker permission request is handled here; other codes go straight to super.
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // A denial shows a toast and returns before super; a grant does not toggle the
                // speaker automatically.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // The message comes from the IM kit's resources, not this app's.
                    Toast.makeText(this, getResources().getString(io.rong.imkit.R.string.rc_permission_grant_needed), Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
        }
        // Reached on grant, on an empty result array, or for other request codes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
