/*
 * Lets the user gather call participants (app members by user id, plus phone contacts) in a grid
 * and then start a one-to-one call, a multi-party VoIP call or a phone conference. Picks arrive in
 * the launching intent and later as results from the contact picker. Both pass through
 * updateSelectData, after which updateParticipantList rebuilds the grid rows and updateCallAction
 * chooses which call buttons are shown and enabled. participantIds and phoneContacts are the
 * shared state that every count check reads, and the adapter holds the same row list and
 * phoneContacts. onClick checks the session, network, limits and permissions, hands off to the
 * chosen call screen and finishes this activity.
 */
package cn.rongcloud.rce.ui.call;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.conference.model.PhoneContact;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.ui.call.conference.ConferenceAction;
import cn.rongcloud.rce.ui.call.conference.ConferenceCallActivity;
import cn.rongcloud.rce.ui.call.conference.ConferenceCallSelectContactActivity;
import cn.rongcloud.rce.ui.call.conference.ParticipantInfo;
import cn.rongcloud.rce.ui.group.SelectConfig;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.callkit.R;
import io.rong.callkit.RongCallAction;
import io.rong.calllib.RongCallClient;
import io.rong.calllib.RongCallCommon;
import io.rong.calllib.RongCallSession;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imlib.model.Conversation;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 电话网络通话发起页面
 */

public class CallOpeningActivity extends Activity implements View.OnClickListener {

    /**
     * Log tag used by insertConferenceCallNumber.
     */
    private static String TAG = CallOpeningActivity.class.getSimpleName();

    /**
     * Rows shown by the grid. updateParticipantList clears and refills this same list instance, so
     * the adapter built with it sees each rebuild after notifyDataSetChanged.
     */
    private List<ParticipantInfo> participantInfoList;
    /**
     * Picked app members by user id. The current user is not kept here; it is added separately
     * when rows are built and when a multi call is started.
     */
    private ArrayList<String> participantIds;
    /**
     * Picked phone contacts. Any entry here disables the VoIP call buttons, because those calls
     * only reach app users.
     */
    private List<PhoneContact> phoneContacts;

    private GridView gvParticipants;
    private ImageView ivConferenceCall;
    private ImageView ivAudio;
    private ImageView ivVideo;
    private ImageView ivConferenceAudio;
    private ImageView ivConferenceVideo;
    private LinearLayout llVideo;
    private LinearLayout llAudio;
    private LinearLayout llConferenceAudio;
    private LinearLayout llConferenceVideo;
    private LinearLayout llConferenceCall;

    private CallOpeningAdapter adapter;
    private CallOpeningAdapter.DeleteMemberListener deleteMemberListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(cn.rongcloud.rce.R.layout.rce_activity_conference_call_opening);

        // Views must be bound before the intent is read, because updateSelectData ends in
        // updateCallAction, which changes button state.
        initView();

        Intent intent = getIntent();
        if (intent != null) {
            participantIds = intent.getStringArrayListExtra(Const.ADD_MEMBERS);
            phoneContacts = intent.getParcelableArrayListExtra(Const.ADD_PHONE_CONTACTS);
            // Missing extras become empty lists, so the size checks used everywhere below never
            // see null.
            if (phoneContacts == null) {
                phoneContacts = new ArrayList<>();
            }

            if (participantIds == null) {
                participantIds = new ArrayList<>();
            }

            // Also merges any selectedContacts or selectedPhoneContacts extras from the launching
            // intent and sets the first button state.
            updateSelectData(intent);

            deleteMemberListener = new CallOpeningAdapter.DeleteMemberListener() {
                @Override
                public void onDeleteMember(ParticipantInfo info) {
                    // 3：成员，4：本地联系人
                    if (info.getType() == 3) {
                        // Members are removed by user id, which drops the first matching entry.
                        participantIds.remove(info.getUserId());
                    } else if (info.getType() == 4) {
                        // Removes the first contact whose phone number matches the row. The break
                        // right after the removal stops the for-each from advancing over the
                        // modified list.
                        for (PhoneContact contact : phoneContacts) {
                            if (contact.getPhoneNum().equals(info.getPhoneNum())) {
                                phoneContacts.remove(contact);
                                break;
                            }
                        }
                    }

                    // With one participant or fewer left, delete mode ends; this matches the rule
                    // the delete tile applies when tapped.
                    if ((participantIds.size() + phoneContacts.size()) <= 1) {
                        adapter.setDeleteStatus(false);
                    }
                    // The rows are rebuilt and the buttons re-evaluated before the grid is told to
                    // redraw.
                    updateParticipantList();
                    updateCallAction();
                    adapter.notifyDataSetChanged();
                }
            };

            participantInfoList = new ArrayList<>();
            updateParticipantList();

            // The adapter gets the row list, and phoneContacts directly as well, so it sees the
            // same contact list this activity changes.
            adapter = new CallOpeningAdapter(this, participantInfoList, phoneContacts, deleteMemberListener);
            gvParticipants.setAdapter(adapter);
        }
    }

    /**
     * False when any phone contact is picked, or when the picked members plus the current user
     * exceed 9. For example, 8 picked gives 9 and is allowed; 9 picked gives 10 and is refused.
     */
    private boolean canVoip() {
        if (isSelectPhoneContacts() || participantIds.size() + 1 > 9) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 音视频通话发起的校验，包括：判断网络状态、音视频通话状态
     *
     * @return true : 允许通话 ：false : 禁止通话
     */
    private boolean checkStartCall() {
        // Refuses to start a call while an existing session has an active time above zero. The
        // toast names audio or video according to that session's media type.
        RongCallSession session = RongCallClient.getInstance().getCallSession();
        if (session != null && session.getActiveTime() > 0) {
            Toast.makeText(this, session.getMediaType() == RongCallCommon.CallMediaType.AUDIO ? getString(R.string
                    .rc_voip_call_audio_start_fail) : getString(R.string
                    .rc_voip_call_video_start_fail), Toast.LENGTH_SHORT).show();
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or one that is not connected or not available, also blocks the call.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null || !activeNetInfo.isConnected() || !activeNetInfo
                .isAvailable()) {
            Toast.makeText(this, getString(R.string.rc_voip_call_network_error), Toast
                    .LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void initView() {
        gvParticipants = (GridView) findViewById(cn.rongcloud.rce.R.id.gv_conference_opening);
        ivConferenceCall = (ImageView) findViewById(cn.rongcloud.rce.R.id.iv_conference_call);
        ivAudio = (ImageView) findViewById(cn.rongcloud.rce.R.id.iv_voip_audio);
        ivVideo = (ImageView) findViewById(cn.rongcloud.rce.R.id.iv_voip_video);
        ivConferenceAudio = (ImageView) findViewById(cn.rongcloud.rce.R.id.iv_conference_voip_audio);
        ivConferenceVideo = (ImageView) findViewById(cn.rongcloud.rce.R.id.iv_conference_voip_video);
        llAudio = (LinearLayout) findViewById(cn.rongcloud.rce.R.id.ll_voip_audio);
        llVideo = (LinearLayout) findViewById(cn.rongcloud.rce.R.id.ll_voip_video);
        llConferenceAudio = (LinearLayout) findViewById(cn.rongcloud.rce.R.id.ll_conference_voip_audio);
        llConferenceVideo = (LinearLayout) findViewById(cn.rongcloud.rce.R.id.ll_conference_voip_video);
        llConferenceCall = (LinearLayout) findViewById(cn.rongcloud.rce.R.id.ll_conference_call);

        findViewById(cn.rongcloud.rce.R.id.tv_conference_opening_cancel).setOnClickListener(this);
        ivConferenceCall.setOnClickListener(this);
        ivAudio.setOnClickListener(this);
        ivVideo.setOnClickListener(this);
        ivConferenceAudio.setOnClickListener(this);
        ivConferenceVideo.setOnClickListener(this);

        // Hides the phone conference entry when the feature flag for the user's type (staff or
        // visitor) is off. updateCallAction later sets this visibility again, so its result is
        // what remains after onCreate.
        if (CacheTask.getInstance().getMyStaffInfo().getUserType().equals(UserType.STAFF)) {
            if (!FeatureConfigManager.getInstance().conferenceCallEnableAsStaff()) {
                llConferenceCall.setVisibility(View.GONE);
            }
        } else {
            if (!FeatureConfigManager.getInstance().conferenceCallEnableAsVisitor()) {
                llConferenceCall.setVisibility(View.GONE);
            }
        }

        gvParticipants.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The existing comment gives the tile types. Type 1 is the add tile and type 2 is
                // the delete toggle; member and contact rows do nothing here.
                ParticipantInfo info = (ParticipantInfo) adapter.getItem(position);
                // 1：添加成员，2：切换删除状态
                if (info.getType() == 1) {
                    // The picker opens only while picked people plus the current user stay below
                    // 16. For example, 14 picked gives 15 and opens it; 15 picked gives 16 and the
                    // tap is ignored without a message.
                    if (participantIds.size() + phoneContacts.size() + 1 < 16) {
                        // Delete mode is left before switching to the picker.
                        adapter.setDeleteStatus(false);

                        Intent intent = new Intent(CallOpeningActivity.this, ConferenceCallSelectContactActivity.class);
                        intent.putExtra(Const.FROM_WHERE, Const.FROM_CONFERENCE_CALL);
                        ArrayList<String> unCheckableIds = new ArrayList<>();
                        // Current member ids go in as already selected, and phoneContacts goes
                        // under the same selectedPhoneContacts key that updateSelectData reads
                        // when the result comes back.
                        unCheckableIds.addAll(participantIds);

                        SelectConfig selectConfig = new SelectConfig();
                        selectConfig.addSelectedIds(unCheckableIds);
                        selectConfig.setMaxCount(CallConst.CONFERENCE_MAX_PERSON);
                        intent.putExtra("selectConfig", selectConfig);
                        intent.putExtra("selectedPhoneContacts", (ArrayList<PhoneContact>) phoneContacts);
                        // Request code REQUEST_CODE_CONFERENCE_ADD_MEMBER is the one onActivityResult checks before merging the
                        // result.
                        startActivityForResult(intent, Const.REQUEST_CODE_CONFERENCE_ADD_MEMBER);
                    }
                } else if (info.getType() == 2) {
                    // Delete mode can only be switched on with at least two picked; with one or
                    // none it is forced off.
                    if (participantIds.size() + phoneContacts.size() <= 1) {
                        adapter.setDeleteStatus(false);
                    } else {
                        boolean deleting = adapter.isDeleteStatus();
                        adapter.setDeleteStatus(!deleting);
                    }
                }
            }
        });
    }

    /**
     * 通过已选中的成员和本地联系人，判断当前是否是多人音视频
     */
    private boolean isMultiCall() {
        // The current user is not counted. For example, one member plus one phone contact gives 2,
        // which counts as a multi call.
        return participantIds.size() + phoneContacts.size() > 1;
    }

    /**
     * 是否已经选中过本地联系人
     */
    private boolean isSelectPhoneContacts() {
        return phoneContacts.size() >= 1;
    }

    /**
     * 发起多人音视频通话
     */
    private void startMultiCall(Intent intent) {
        // Conversation type is NONE, in lower case. The invited list is a copy of participantIds
        // with the current user's id appended, so the field itself is left unchanged.
        intent.putExtra(Const.CONVERSATION_TYPE, Conversation.ConversationType.NONE.getName()
                .toLowerCase(Locale.US));
        ArrayList<String> userIds = new ArrayList<>(participantIds);
        userIds.add(CacheTask.getInstance().getUserId());
        intent.putStringArrayListExtra("invitedUsers", userIds);
        intent.putExtra(Const.CALL_ACTION, RongCallAction.ACTION_OUTGOING_CALL.getName());
        // Starting from the application context, rather than the activity, requires a new task.
        // setPackage keeps the action resolved within this app's package.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(getPackageName());
        getApplicationContext().startActivity(intent);
    }

    /**
     * 发起单人音视频通话
     */
    private void startSingleCall(Intent intent) {
        intent.putExtra(Const.CONVERSATION_TYPE, Conversation.ConversationType.PRIVATE.getName()
                .toLowerCase(Locale.US));
        // Calls the first picked member. Callers depend on updateCallAction enabling these buttons
        // only when participantIds is non-empty.
        intent.putExtra(Const.TARGET_ID, participantIds.get(0));
        intent.putExtra(Const.CALL_ACTION, RongCallAction.ACTION_OUTGOING_CALL.getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(getPackageName());
        getApplicationContext().startActivity(intent);
    }

    /**
     * 更新音视频相关入口的显示和可点击状态
     */
    private void updateCallAction() {
        if (isMultiCall()) {
            updateCallActionUI(true);
            // The multi-party VoIP buttons are disabled whenever phone contacts are picked. The
            // phone conference entry is still shown, subject to its feature flag.
            updateConferenceCallEnableAction(!isSelectPhoneContacts());
        } else {
            updateCallActionUI(false);
            // The one-to-one buttons call the one picked member, so they need one.
            updateSingleCallEnableAction(!isSelectPhoneContacts() && !participantIds.isEmpty());
        }
    }

    /**
     * 更新音视频相关按钮的显示状态
     *
     * @param isMultiCall 是否是多人音视频
     */
    private void updateCallActionUI(boolean isMultiCall) {
        // Single and multi button groups are mutually exclusive: exactly one pair is visible.
        llAudio.setVisibility(isMultiCall ? View.GONE : View.VISIBLE);
        llVideo.setVisibility(isMultiCall ? View.GONE : View.VISIBLE);
        llConferenceAudio.setVisibility(isMultiCall ? View.VISIBLE : View.GONE);
        llConferenceVideo.setVisibility(isMultiCall ? View.VISIBLE : View.GONE);
    }

    /**
     * 根据条件更新多人音视频入口的可点击状态
     */
    private void updateConferenceCallEnableAction(boolean enable) {
        ivConferenceAudio.setEnabled(enable);
        ivConferenceVideo.setEnabled(enable);
        // In multi mode, the phone conference entry is shown according to the feature flag for the
        // current user type, matching the check in initView.
        boolean conferenceCallEnabled = CacheTask.getInstance().getMyStaffInfo().getUserType().equals(UserType.STAFF)
                ? FeatureConfigManager.getInstance().conferenceCallEnableAsStaff()
                : FeatureConfigManager.getInstance().conferenceCallEnableAsVisitor();
        llConferenceCall.setVisibility(conferenceCallEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Row order: the add tile always, the delete tile only when someone is picked, the current
     * user, picked members in order, then phone contacts. For example, 2 members and 1 contact
     * give add, delete, self, member, member, contact, which is 6 rows.
     */
    private void updateParticipantList() {
        // 1：添加，2：删除，3：成员，4：本地联系人
        participantInfoList.clear();
        participantInfoList.add(new ParticipantInfo(1, null, null));
        if (participantIds.size() + phoneContacts.size() > 0) {
            participantInfoList.add(new ParticipantInfo(2, null, null));
        }
        participantInfoList.add(new ParticipantInfo(3, CacheTask.getInstance().getUserId(), null));
        for (int i = 0; i < participantIds.size(); i++) {
            participantInfoList.add(new ParticipantInfo(3, participantIds.get(i), null));
        }

        for (PhoneContact contact : phoneContacts) {
            participantInfoList.add(new ParticipantInfo(4, null, contact.getPhoneNum()));
        }
    }

    private void updateSelectData(Intent data) {
        // The local phoneContacts here is the incoming extra and shadows the field; the field is
        // reached through this.phoneContacts.
        List<StaffInfo> contactsList = data.getParcelableArrayListExtra("selectedContacts");
        List<PhoneContact> phoneContacts = data.getParcelableArrayListExtra("selectedPhoneContacts");
        if (contactsList != null && contactsList.size() > 0) {
            for (StaffInfo newInfo : contactsList) {
                // Skips ids that are already picked and the current user's own id, so duplicates
                // and self never enter participantIds.
                if (!participantIds.contains(newInfo.getUserId()) && !CacheTask.getInstance().getUserId().equals(newInfo.getUserId())) {
                    participantIds.add(newInfo.getUserId());
                }
            }
        }

        if (phoneContacts != null && phoneContacts.size() > 0) {
            for (PhoneContact newContact : phoneContacts) {
                // Contacts are de-duplicated with List.contains, so what counts as the same
                // contact depends on PhoneContact's equals.
                if (!this.phoneContacts.contains(newContact)) {
                    this.phoneContacts.add(newContact);
                }
            }
        }

        // Only the lists and buttons are updated here; callers that need the grid refreshed
        // rebuild the rows themselves.
        updateCallAction();
    }

    /**
     * 根据条件更新单人音视频入口的可点击状态
     */
    private void updateSingleCallEnableAction(boolean enable) {
        ivAudio.setEnabled(enable);
        ivVideo.setEnabled(enable);
        // In single mode the phone conference entry is always hidden, whatever the feature flags
        // say.
        llConferenceCall.setVisibility(View.GONE);
    }

    /**
     * 添加到系统联系人
     */
    public void insertConferenceCallNumber() {
        // Looks up the conference number in phone data, where data1 is the number column. If it is
        // found, or if the query throws, the method returns without inserting anything.
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        try {
            Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, "data1 = '" + getString(cn.rongcloud.rce.R.string.rce_conference_call_number) + "'", null, null);
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    RceLog.d(TAG, "the conference phone number exist");
                    return;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            RceLog.d(TAG, "query conference phone number in contact got exception " + e.getMessage());
            e.printStackTrace();
            return;
        }

        RceLog.d(TAG, "insert new  conference phone number");
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Index 0 in the batch. The later Data inserts back-reference it, so they get the
        // RAW_CONTACT_ID of the raw contact created by the first operation in the same batch.
        int rawContactInsertIndex = operations.size();
        // Null account type and name create the raw contact without any sync account attached.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withYieldAllowed(true)
                .build());

        // Adds the display name row for the new raw contact.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, getString(cn.rongcloud.rce.R.string.rce_conference_call))
                .withYieldAllowed(true)
                .build());

        //插入电话号码
        operations.add(ContentProviderOperation.
                newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, getString(cn.rongcloud.rce.R.string.rce_conference_call_number))
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "") // 此处设置电话显示的label ，如（mobile ，office） 如不想显示该项 ，则改值设为空字符串 （""）
                .withYieldAllowed(true)
                .build());

        //add photo
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), cn.rongcloud.rce.R.drawable.rce_ic_logo);
        // The app logo becomes the contact photo; PNG is lossless, so the quality value of 100 has
        // no effect.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] photo = baos.toByteArray();

        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo)
                .withYieldAllowed(true)
                .build());

        try {
            // All inserts go in one batch. A failure is only logged, and the caller goes on to
            // open the conference screen anyway.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (Exception e) {
            RceLog.d(TAG, "insert new  conference phone number got exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result for request REQUEST_CODE_CONFERENCE_ADD_MEMBER that carries data is merged. The grid is then
        // rebuilt and the adapter refreshed.
        if (resultCode == RESULT_OK) {
            if (requestCode == Const.REQUEST_CODE_CONFERENCE_ADD_MEMBER && data != null) {
                updateSelectData(data);
                // The rows are rebuilt because updateSelectData only changes the lists and
                // buttons.
                updateParticipantList();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == cn.rongcloud.rce.R.id.tv_conference_opening_cancel) {
            finish();
        } else if (v.getId() == cn.rongcloud.rce.R.id.iv_conference_call) {
            if (checkStartCall()) {
                // The phone conference proceeds only when this permission call returns true;
                // otherwise this tap does nothing more.
                if (PermissionCheckUtil.requestPermissions(this, new String[]{
                        Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS
                })) {
                    // Makes sure the conference number is in the device contacts before the
                    // conference screen opens.
                    insertConferenceCallNumber();
                    Intent intent = new Intent(CallOpeningActivity.this, ConferenceCallActivity.class);
                    // Uses the ADD_MEMBERS and ADD_PHONE_CONTACTS keys, the same ones onCreate
                    // reads here.
                    intent.putStringArrayListExtra(Const.ADD_MEMBERS, participantIds);
                    intent.putParcelableArrayListExtra(Const.ADD_PHONE_CONTACTS, (ArrayList<PhoneContact>) phoneContacts);
                    intent.putExtra(Const.CONFERENCE_ACTION, ConferenceAction.ACTION_CONFERENCE_INITIATOR.getValue());
                    startActivity(intent);
                    finish();
                }
            }

        } else if (v.getId() == cn.rongcloud.rce.R.id.iv_voip_audio) {
            if (checkStartCall()) {
                // The action string chooses the call screen; the target and the call action are
                // added by startSingleCall.
                Intent intent = new Intent("io.rong.intent.action.voip.SINGLEAUDIO");
                startSingleCall(intent);
                finish();
            }
        } else if (v.getId() == cn.rongcloud.rce.R.id.iv_voip_video) {
            if (checkStartCall()) {
                Intent intent = new Intent("io.rong.intent.action.voip.SINGLEVIDEO");
                startSingleCall(intent);
                finish();
            }
        } else if (v.getId() == cn.rongcloud.rce.R.id.iv_conference_voip_audio) {
            // When canVoip is false, a toast is shown only when no phone contacts are picked,
            // which means the member limit was the cause. The phone contact case stays silent.
            if (canVoip()) {
                if (checkStartCall()) {
                    Intent intent = new Intent("io.rong.intent.action.voip.MULTIAUDIO");
                    startMultiCall(intent);
                    finish();
                }
            } else {
                if (!isSelectPhoneContacts()) {
                    Toast.makeText(CallOpeningActivity.this, getString(cn.rongcloud.rce.R.string.rce_conference_audio_maximum), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (v.getId() == cn.rongcloud.rce.R.id.iv_conference_voip_video) {
            if (canVoip()) {
                if (checkStartCall()) {
                    Intent intent = new Intent("io.rong.intent.action.voip.MULTIVIDEO");
                    startMultiCall(intent);
                    finish();
                }
            } else {
                if (!isSelectPhoneContacts()) {
                    Toast.makeText(CallOpeningActivity.this, getString(cn.rongcloud.rce.R.string.rce_conference_video_maximum), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
