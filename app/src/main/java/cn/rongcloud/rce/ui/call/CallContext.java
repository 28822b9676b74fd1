/*
 * Connects the app to RongCallKit and the conference call client. init registers a conference
 * listener that opens ConferenceCallActivity, a group member provider, and a call handler that
 * collects participant ids and writes a call log when a call ends. The static participants list is
 * shared state. It is filled on connect and on remote invites, read by getCallType, copied into
 * the log on disconnect, and then cleared. init must run before any callback fires, because
 * participants is null until it does.
 */
package cn.rongcloud.rce.ui.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.SurfaceView;

import cn.rongcloud.rce.lib.CallLogTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.calllog.CallLogDetailInfo;
import cn.rongcloud.rce.lib.calllog.CallLogInfo;
import cn.rongcloud.rce.lib.calllog.CallStatus;
import cn.rongcloud.rce.lib.calllog.CallType;
import cn.rongcloud.rce.lib.conference.ConferenceCallClient;
import cn.rongcloud.rce.lib.conference.ConferenceCallReceivedType;
import cn.rongcloud.rce.lib.conference.IConferenceCallReceivedListener;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallInfo;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.ui.call.conference.ConferenceAction;
import cn.rongcloud.rce.ui.call.conference.ConferenceCallActivity;
import cn.rongcloud.rce.ui.group.SelectConfig;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.callkit.RongCallCustomerHandlerListener;
import io.rong.callkit.RongCallKit;
import io.rong.calllib.CallUserProfile;
import io.rong.calllib.RongCallCommon;
import io.rong.calllib.RongCallSession;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class CallContext {

    private static List<String> participants;

    public static void init(final Context context) {
        participants = new ArrayList<>();

        ConferenceCallClient.getInstance().setConferenceCallReceivedListener(new IConferenceCallReceivedListener() {
            @Override
            public void onConferenceCallReceived(ConferenceCallReceivedType receivedType, ConferenceCallInfo conferenceCallInfo) {
                // RECEIVED maps to the acceptor action, and every other received type maps to the
                // resume action.
                CallContext.handleReceivedConferenceCall(context, receivedType.equals(
                        ConferenceCallReceivedType.RECEIVED) ? ConferenceAction.ACTION_CONFERENCE_ACCEPTOR :
                        ConferenceAction.ACTION_CONFERENCE_RECEIVED_RESUME, conferenceCallInfo);
            }
        });

        RongCallKit.setGroupMemberProvider(new RongCallKit.GroupMembersProvider() {
            @Override
            public ArrayList<String> getMemberList(String groupId, final RongCallKit.OnGroupMembersResult result) {
                // getMemberList returns null at once, and the ids reach the caller later through
                // result. Only the success override calls result.
                GroupTask.getInstance().getGroupMemberList(groupId, new SimpleResultCallback<List<GroupMemberInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<GroupMemberInfo> list) {
                        ArrayList<String> members = new ArrayList<>();
                        // Member ids are copied in the order the group task returns them.
                        for (GroupMemberInfo info: list) {
                            members.add(info.getMemberId());
                        }

                        result.onGotMemberList(members);
                    }
                });
                return null;
            }
        });

        RongCallKit.setCustomerHandlerListener(new RongCallCustomerHandlerListener() {
            @Override
            public void addMember(Context context, ArrayList<String> inviteMember) {
                Intent intent = new Intent(context, CallAddMemberSelectActivity.class);
                ArrayList<String> unCheckableList = new ArrayList<>();
                // The members already in the call are passed as selected ids, and the picker is
                // capped at VOIP_MAX_SELECT_COUNT, which is 9.
                unCheckableList.addAll(inviteMember);

                SelectConfig config = new SelectConfig();
                config.addSelectedIds(unCheckableList);
                config.setMaxCount(CallConst.VOIP_MAX_SELECT_COUNT);
                // The context is cast to Activity, so addMember needs an Activity context, and the
                // result comes back through handleActivityResult under ADD_MEMBER.
                intent.putExtra("selectConfig", config);
                ((Activity)context).startActivityForResult(intent, ADD_MEMBER);
            }

            @Override
            public List<String> handleActivityResult(int requestCode, int resultCode, Intent intent) {
                // Any other request code, or a null intent, gives null.
                if (requestCode == ADD_MEMBER && intent != null) {
                    // A missing "selectedContacts" extra also ends in the null return below.
                    ArrayList<String> selectedList = intent.getStringArrayListExtra("selectedContacts");
                    if (selectedList != null) {
                        return selectedList;
                    }
                }

                return null;
            }

            @Override
            public void onCallConnected(RongCallSession rongCallSession, SurfaceView surfaceView) {
                // The connect step only fills participants, and no log is written here.
                CallContext.getParticipants(rongCallSession);
            }

            @Override
            public void onCallDisconnected(RongCallSession rongCallSession, RongCallCommon.CallDisconnectedReason reason) {
                if (rongCallSession != null) {
                    // If neither connect nor an invite filled the list, the ids are gathered from
                    // the session now, so the log still has participants.
                    if (participants.size() == 0) {
                        CallContext.getParticipants(rongCallSession);
                    }

                    CallLogInfo logInfo = new CallLogInfo();
                    logInfo.setInitiator(rongCallSession.getCallerUserId());
                    // The list is copied so that the clear further down does not empty the log's
                    // list.
                    logInfo.setParticipantIds(new ArrayList<>(participants));
                    CallStatus status = getCallStatus(rongCallSession, reason);
                    logInfo.setStatus(status);

                    CallLogDetailInfo detail = new CallLogDetailInfo();
                    // getCallType reads participants, so it must run before the clear below.
                    detail.setType(getCallType(rongCallSession));
                    detail.setStatus(status);
                    detail.setStartTime(rongCallSession.getStartTime());

                    // The duration is end time minus start time, set only when the end time is
                    // positive. For example, a start of 1000 and an end of 61000 give 60000.
                    if (rongCallSession.getEndTime() > 0) {
                        detail.setDuration(rongCallSession.getEndTime() - rongCallSession.getStartTime());
                    }
                    CallLogTask.getInstance().insertCallLog(logInfo, detail);
                    // Clearing resets the shared list for the next call.
                    participants.clear();
                }
            }

            @Override
            public void onRemoteUserInvited(String userId, RongCallCommon.CallMediaType callMediaType) {
                // The contains check keeps an invited id from being listed twice.
                if (!participants.contains(userId)) {
                    participants.add(userId);
                }
            }
        });
    }

    private static CallStatus getCallStatus(RongCallSession session, RongCallCommon.CallDisconnectedReason reason) {
        // The direction comes from comparing self with caller. An incoming call becomes REJECTED
        // on REJECT, and MISSED on NO_RESPONSE or REMOTE_CANCEL. An outgoing call stays OUTGOING
        // for every reason.
        CallStatus status = session.getSelfUserId().equals(session.getCallerUserId()) ? CallStatus.OUTGOING : CallStatus.INCOMING;
        if (status.equals(CallStatus.INCOMING) && reason.equals(RongCallCommon.CallDisconnectedReason.REJECT)) {
            status = CallStatus.REJECTED;
        } else if (status.equals(CallStatus.INCOMING) && (reason.equals(RongCallCommon.CallDisconnectedReason.NO_RESPONSE) || reason.equals(RongCallCommon.CallDisconnectedReason.REMOTE_CANCEL))) {
            status = CallStatus.MISSED;

        }

        return status;
    }

    private static CallType getCallType(RongCallSession session) {
        // More than two participants picks the conference variant. For example, three ids on an
        // audio call give CONFERENCE_AUDIO, and two give AUDIO.
        return session.getMediaType().equals(RongCallCommon.CallMediaType.AUDIO) ?
                (participants.size() > 2 ? CallType.CONFERENCE_AUDIO : CallType.AUDIO) :
                (participants.size() > 2 ? CallType.CONFERENCE_VIDEO : CallType.VIDEO);
    }

    private static void getParticipants(RongCallSession session) {
        if (session != null) {
            // Ids are added in this order, each only if not already present: profiles, caller,
            // inviter, self, target.
            List<CallUserProfile> userProfiles = session.getParticipantProfileList();
            for (CallUserProfile profile: userProfiles) {
                if (!participants.contains(profile.getUserId())) {
                    participants.add(profile.getUserId());
                }
            }

            if (!TextUtils.isEmpty(session.getCallerUserId())
                    && !participants.contains(session.getCallerUserId())) {
                participants.add(session.getCallerUserId());
            }

            if (!TextUtils.isEmpty(session.getInviterUserId())
                    && !participants.contains(session.getInviterUserId())) {
                participants.add(session.getInviterUserId());
            }

            if (!TextUtils.isEmpty(session.getSelfUserId())
                    && !participants.contains(session.getSelfUserId())) {
                participants.add(session.getSelfUserId());
            }

            // The target id is added only when the conversation is neither GROUP nor DISCUSSION.
            if (!TextUtils.isEmpty(session.getTargetId())
                    && !participants.contains(session.getTargetId())
                    && !session.getConversationType().equals(Conversation.ConversationType.GROUP)
                    && !session.getConversationType().equals(Conversation.ConversationType.DISCUSSION)) {
                participants.add(session.getTargetId());
            }
        }
    }

    private static void handleReceivedConferenceCall(Context context, ConferenceAction action, ConferenceCallInfo info) {
        Intent  intent = new Intent(context, ConferenceCallActivity.class);

        intent.putExtra(Const.HOST_ID, info.getInitiator());
        intent.putParcelableArrayListExtra(Const.CONFERENCE_INTERNAL_MEMBERS_STATUS, info.getParticipantStatusList());
        intent.putParcelableArrayListExtra(Const.CONFERENCE_EXTERNAL_MEMBERS_STATUS, info.getExternalParticipantStatusList());
        intent.putExtra(Const.CONFERENCE_ACTION, action.getValue());
        // FLAG_ACTIVITY_NEW_TASK is needed because the context passed to init need not be an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setPackage keeps the intent inside this app.
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
    }

    /**
     * This request code links addMember to handleActivityResult, and no IntentRequestCode value
     * equals 120.
     */
    private static final int ADD_MEMBER = 120;

}
