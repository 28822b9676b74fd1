/*
 * Connects the call kit to the app in three ways: it supplies group member IDs asynchronously,
 * opens a contact picker to add members and reads back the picker's result, and writes a call log
 * entry when a call ends. A static list of participant IDs is shared by the callbacks. It is
 * filled on connect and on each remote invite. On disconnect it decides the call type, is copied
 * into the log, and is then cleared. Request code 120 ties addMember to handleActivityResult, and
 * calling setupCallKit again replaces the shared list.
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
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.ui.group.SelectConfig;

import io.rong.callkit.RongCallCustomerHandlerListener;
import io.rong.callkit.RongCallKit;
import io.rong.calllib.CallUserProfile;
import io.rong.calllib.RongCallCommon;
import io.rong.calllib.RongCallSession;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static state and methods; setupCallKit must run once before any call so the list and
 * listeners exist.
 */
public class CallKitHelper {
    /** 呼叫参与人员 */
    private static List<String> callParticipantIds;

    public static void setupCallKit(Context appContext) {
        // Created before the listeners are registered, so every callback below sees a non-null
        // list.
        callParticipantIds = new ArrayList<>();
        RongCallKit.setGroupMemberProvider(new RongCallKit.GroupMembersProvider() {
            @Override
            public ArrayList<String> getMemberList(String targetId, final RongCallKit.OnGroupMembersResult onGroupMembersResult) {
                GroupTask.getInstance().getGroupMemberList(targetId, new SimpleResultCallback() {
                    // Maps each member to its ID in list order, then hands the whole list to the
                    // call kit in one call.
                    public void onMemberListLoaded(List<GroupMemberInfo> memberList) {
                        ArrayList<String> memberIds = new ArrayList<>();
                        for (GroupMemberInfo member : memberList) {
                            memberIds.add(member.getMemberId());
                        }
                        onGroupMembersResult.onGotMemberList(memberIds);
                    }

                    @Override
                    public void onSuccessOnUiThread(Object result) {
                        // The cast expects the task's success result to be a list of
                        // GroupMemberInfo.
                        onMemberListLoaded((List<GroupMemberInfo>) result);
                    }
                });
                return null;
            }
        });


        RongCallKit.setCustomerHandlerListener(new RongCallCustomerHandlerListener() {

            @Override
            public void addMember(Context context, ArrayList<String> existedMembers) {
                // Opens the picker with the existing members preselected and the selection capped
                // at VOIP_MAX_SELECT_COUNT. The copy into a new ArrayList leaves existedMembers
                // untouched by the config.
                Intent intent = new Intent(context, CallAddMemberSelectActivity.class);
                ArrayList<String> array = new ArrayList<>();
                array.addAll(existedMembers);
                SelectConfig config = new SelectConfig();
                config.addSelectedIds(array);
                config.setMaxCount(CallConst.VOIP_MAX_SELECT_COUNT);
                intent.putExtra("selectConfig", config);
                ((Activity) context).startActivityForResult(intent, 120);
            }

            @Override
            public List<String> handleActivityResult(int requestCode, int resultCode, Intent data) {
                // Yields the picker's added IDs only for request 120, RESULT_OK, non-null data and
                // a present extra; every other case gives null.
                if (requestCode == 120 && resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<String> list = data.getStringArrayListExtra("selectedContacts");
                    if (list != null) {
                        return list;
                    }
                }
                return null;
            }

            @Override
            public void onCallConnected(RongCallSession callSession, SurfaceView localVideo) {
                // Records everyone the session already knows about when the call connects.
                collectParticipants(callSession);
            }

            @Override
            public void onCallDisconnected(RongCallSession callSession, RongCallCommon.CallDisconnectedReason reason) {
                if (callSession != null) {
                    // An empty list means nothing was gathered since the last clear, as for a call
                    // that never connected and had no invites, so participants are read from the
                    // session now.
                    if (callParticipantIds.size() == 0) {
                        collectParticipants(callSession);
                    }

                    CallLogInfo callLogInfo = new CallLogInfo();
                    callLogInfo.setInitiator(callSession.getCallerUserId());
                    // A copy is logged, so clearing the shared list below does not empty the
                    // logged participants.
                    callLogInfo.setParticipantIds(new ArrayList<String>(callParticipantIds));
                    // The same status goes on both the summary and the detail record.
                    CallStatus callStatus = resolveCallStatus(callSession, reason);
                    callLogInfo.setStatus(callStatus);

                    CallLogDetailInfo callLogDetailInfo = new CallLogDetailInfo();
                    callLogDetailInfo.setType(resolveCallType(callSession));
                    callLogDetailInfo.setStatus(callStatus);
                    callLogDetailInfo.setStartTime(callSession.getStartTime());
                    // Duration is set only when an end time exists; for example, start 1000 and
                    // end 61000 give 60000, and end 0 leaves it unset.
                    if (callSession.getEndTime() > 0) {
                        callLogDetailInfo.setDuration(callSession.getEndTime() - callSession.getStartTime());
                    }

                    CallLogTask.getInstance().insertCallLog(callLogInfo, callLogDetailInfo);

                    // Resets the list for the next call; a null session skips both the log and the
                    // reset.
                    callParticipantIds.clear();
                }
            }

            @Override
            public void onRemoteUserInvited(String userId, RongCallCommon.CallMediaType mediaType) {
                // Invited users are added without duplicates, so they count toward the call type
                // even if they never answer.
                if (!callParticipantIds.contains(userId)) {
                    callParticipantIds.add(userId);
                }
            }
        });
    }

    /**
     * A call is outgoing when self is the caller, and outgoing calls never change status. An
     * incoming call ended by REJECT becomes REJECTED. One ended by NO_RESPONSE or
     * REMOTE_CANCEL becomes MISSED. Any other reason keeps it INCOMING.
     */
    private static CallStatus resolveCallStatus(RongCallSession callSession, RongCallCommon.CallDisconnectedReason reason) {
        // Example: self "a", caller "b", reason REMOTE_CANCEL gives INCOMING, then MISSED; with
        // self "b" it stays OUTGOING whatever the reason.
        CallStatus status;
        if (callSession.getSelfUserId().equals(callSession.getCallerUserId())) {
            status = CallStatus.OUTGOING;
        } else {
            status = CallStatus.INCOMING;
        }
        if (status.equals(CallStatus.INCOMING)
                && reason.equals(RongCallCommon.CallDisconnectedReason.REJECT)) {
            status = CallStatus.REJECTED;
        } else if (status.equals(CallStatus.INCOMING)
                && (reason.equals(RongCallCommon.CallDisconnectedReason.NO_RESPONSE)
                    || reason.equals(RongCallCommon.CallDisconnectedReason.REMOTE_CANCEL))) {
            status = CallStatus.MISSED;
        }
        return status;
    }

    /**
     * Merges IDs without duplicates in a fixed order: participant profiles, then caller, inviter,
     * self and target, skipping empty IDs.
     */
    private static void collectParticipants(RongCallSession callSession) {
        if (callSession != null) {
            for (CallUserProfile profile : callSession.getParticipantProfileList()) {
                if (!callParticipantIds.contains(profile.getUserId())) {
                    callParticipantIds.add(profile.getUserId());
                }
            }
            if (!TextUtils.isEmpty(callSession.getCallerUserId())
                    && !callParticipantIds.contains(callSession.getCallerUserId())) {
                callParticipantIds.add(callSession.getCallerUserId());
            }
            if (!TextUtils.isEmpty(callSession.getInviterUserId())
                    && !callParticipantIds.contains(callSession.getInviterUserId())) {
                callParticipantIds.add(callSession.getInviterUserId());
            }
            if (!TextUtils.isEmpty(callSession.getSelfUserId())
                    && !callParticipantIds.contains(callSession.getSelfUserId())) {
                callParticipantIds.add(callSession.getSelfUserId());
            }
            // The target ID counts as a participant only when the conversation is neither a group
            // nor a discussion.
            if (!TextUtils.isEmpty(callSession.getTargetId())
                    && !callParticipantIds.contains(callSession.getTargetId())
                    && !callSession.getConversationType().equals(Conversation.ConversationType.GROUP)
                    && !callSession.getConversationType().equals(Conversation.ConversationType.DISCUSSION)) {
                callParticipantIds.add(callSession.getTargetId());
            }
        }
    }

    /**
     * More than two IDs means a conference. For example, three IDs on an audio call give
     * CONFERENCE_AUDIO, and two IDs on a video call give VIDEO. Any media type other than AUDIO is
     * treated as video. The list must be filled before this runs.
     */
    private static CallType resolveCallType(RongCallSession callSession) {
        if (callSession.getMediaType().equals(RongCallCommon.CallMediaType.AUDIO)) {
            return callParticipantIds.size() > 2 ? CallType.CONFERENCE_AUDIO : CallType.AUDIO;
        } else {
            return callParticipantIds.size() > 2 ? CallType.CONFERENCE_VIDEO : CallType.VIDEO;
        }
    }
}
