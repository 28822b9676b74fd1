// Stand-in for the call SDK's UI kit call screens (single and multi, audio and video, outgoing and incoming): no media (a device), the call's other users (not the user, nor those who left) by the names that the app's user info gives, the call's state, an answer button for an incoming call, a hang-up button and, in a call with several users, an add-member button that opens the app's picker through its hook.
package io.rong.callkit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.rong.calllib.CallUserProfile;
import io.rong.calllib.IRongCallListener;
import io.rong.calllib.RongCallClient;
import io.rong.calllib.RongCallCommon;
import io.rong.calllib.RongCallSession;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CallScreenActivity extends Activity implements IRongCallListener {
    public static final String ACTION_SINGLE_AUDIO = "io.rong.intent.action.voip.SINGLEAUDIO";
    public static final String ACTION_SINGLE_VIDEO = "io.rong.intent.action.voip.SINGLEVIDEO";
    public static final String ACTION_MULTI_AUDIO = "io.rong.intent.action.voip.MULTIAUDIO";
    public static final String ACTION_MULTI_VIDEO = "io.rong.intent.action.voip.MULTIVIDEO";

    private TextView stateView;
    private TextView titleView;
    private String callId;
    /** The other users of the call, whose names the title shows: those it was opened for until its session runs. */
    private final List<String> shownUserIds = new ArrayList<>();
    private final Runnable nameUpdater = new Runnable() {
        @Override
        public void run() {
            showNames();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rc_voip_call_screen);
        stateView = findViewById(R.id.rc_voip_call_state);
        String action = getIntent().getAction();
        boolean single = ACTION_SINGLE_AUDIO.equals(action) || ACTION_SINGLE_VIDEO.equals(action);
        RongCallCommon.CallMediaType mediaType = ACTION_SINGLE_AUDIO.equals(action) || ACTION_MULTI_AUDIO.equals(action)
                ? RongCallCommon.CallMediaType.AUDIO : RongCallCommon.CallMediaType.VIDEO;
        String typeName = getIntent().getStringExtra("conversationType");
        Conversation.ConversationType type = TextUtils.isEmpty(typeName) ? Conversation.ConversationType.NONE
                : Conversation.ConversationType.valueOf(typeName.toUpperCase(Locale.US));
        String targetId = getIntent().getStringExtra("targetId");
        List<String> userIds = new ArrayList<>();
        if (single) {
            userIds.add(targetId);
        } else if (getIntent().getStringArrayListExtra("invitedUsers") != null) {
            userIds.addAll(getIntent().getStringArrayListExtra("invitedUsers"));
        }
        titleView = findViewById(R.id.rc_voip_call_title);
        shownUserIds.addAll(userIds);
        shownUserIds.remove(RongIMClient.getInstance().getCurrentUserId());
        RongUserInfoManager.getInstance().addObserver(nameUpdater);
        showNames();
        findViewById(R.id.rc_voip_call_hang_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });
        if (RongCallAction.ACTION_INCOMING_CALL.getName().equals(getIntent().getStringExtra("callAction"))) {
            answer(RongCallClient.getInstance().getCallSession());
            return;
        }
        if (single && !CallRceExecutiveBridge.isGranted(targetId)) {
            Toast.makeText(this, R.string.rc_voip_call_not_permitted, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        RongCallClient.getInstance().setVoIPCallListener(this);
        callId = RongCallClient.getInstance().startCall(type, targetId, userIds, mediaType, null);
        if (callId == null) {
            Toast.makeText(this, mediaType == RongCallCommon.CallMediaType.AUDIO
                    ? R.string.rc_voip_call_audio_start_fail : R.string.rc_voip_call_video_start_fail, Toast.LENGTH_SHORT).show();
            finish();
        } else if (!single) {
            View addMember = findViewById(R.id.rc_voip_call_add_member);
            addMember.setVisibility(View.VISIBLE);
            addMember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addMember();
                }
            });
        }
    }

    private void showNames() {
        RongCallSession session = RongCallClient.getInstance().getCallSession();
        if (session != null && session.getCallId().equals(callId)) {
            shownUserIds.clear();
            for (CallUserProfile profile : session.getParticipantProfileList()) {
                if (!profile.getUserId().equals(session.getSelfUserId())) {
                    shownUserIds.add(profile.getUserId());
                }
            }
        }
        List<String> names = new ArrayList<>();
        for (String userId : shownUserIds) {
            UserInfo info = RongUserInfoManager.getInstance().getUserInfo(userId);
            names.add(info == null || TextUtils.isEmpty(info.getName()) ? userId : info.getName());
        }
        titleView.setText(TextUtils.join(", ", names));
    }

    /** The app's hook opens its picker for this screen's result, with the call's users already in. */
    private void addMember() {
        RongCallSession session = RongCallClient.getInstance().getCallSession();
        if (session == null || RongCallKit.getCustomerHandlerListener() == null) {
            return;
        }
        ArrayList<String> members = new ArrayList<>();
        for (CallUserProfile profile : session.getParticipantProfileList()) {
            members.add(profile.getUserId());
        }
        RongCallKit.getCustomerHandlerListener().addMember(this, members);
    }

    /** The users that the app's hook gives from its picker's result are invited to the call. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || callId == null || RongCallKit.getCustomerHandlerListener() == null) {
            return;
        }
        List<String> added = RongCallKit.getCustomerHandlerListener().handleActivityResult(requestCode, resultCode, data);
        if (added == null) {
            return;
        }
        RongCallClient.getInstance().addParticipants(callId, new ArrayList<>(added));
        showNames();
    }

    @Override
    protected void onDestroy() {
        RongUserInfoManager.getInstance().removeObserver(nameUpdater);
        super.onDestroy();
    }

    /** A call that another user started: it rings until it is accepted, hung up here (rejected) or ended by the caller. */
    private void answer(RongCallSession session) {
        if (session == null || session.getCallerUserId().equals(session.getSelfUserId())) {
            finish();
            return;
        }
        callId = session.getCallId();
        showNames();
        RongCallClient.getInstance().setVoIPCallListener(this);
        stateView.setText(R.string.rc_voip_call_incoming);
        final View accept = findViewById(R.id.rc_voip_call_accept);
        accept.setVisibility(View.VISIBLE);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept.setVisibility(View.GONE);
                RongCallClient.getInstance().acceptCall(callId);
            }
        });
    }

    private void hangUp() {
        if (callId != null) {
            RongCallClient.getInstance().hangUpCall(callId);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        hangUp();
    }

    @Override
    public void onCallOutgoing(RongCallSession session, SurfaceView localVideo) {
        stateView.setText(R.string.rc_voip_call_calling);
    }

    @Override
    public void onCallConnected(RongCallSession session, SurfaceView localVideo) {
        stateView.setText(R.string.rc_voip_call_connected);
        if (RongCallKit.getCustomerHandlerListener() != null) {
            RongCallKit.getCustomerHandlerListener().onCallConnected(session, localVideo);
        }
    }

    @Override
    public void onCallDisconnected(RongCallSession session, RongCallCommon.CallDisconnectedReason reason) {
        callId = null;
        if (RongCallKit.getCustomerHandlerListener() != null) {
            RongCallKit.getCustomerHandlerListener().onCallDisconnected(session, reason);
        }
        finish();
    }

    @Override
    public void onRemoteUserInvited(String userId, RongCallCommon.CallMediaType mediaType) {
        if (RongCallKit.getCustomerHandlerListener() != null) {
            RongCallKit.getCustomerHandlerListener().onRemoteUserInvited(userId, mediaType);
        }
    }

    @Override
    public void onRemoteUserLeft(String userId, RongCallCommon.CallDisconnectedReason reason) {
        showNames();
    }

    @Override
    public void onError(int errorCode) {
        Toast.makeText(this, R.string.rc_voip_call_network_error, Toast.LENGTH_SHORT).show();
    }
}
