// Stand-in for the call SDK's UI kit call screens (single and multi, audio and video, outgoing and incoming): no media (a device), the callees or the caller, the call's state, an answer button for an incoming call and a hang-up button.
package io.rong.callkit;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.rong.calllib.IRongCallListener;
import io.rong.calllib.RongCallClient;
import io.rong.calllib.RongCallCommon;
import io.rong.calllib.RongCallSession;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CallScreenActivity extends Activity implements IRongCallListener {
    public static final String ACTION_SINGLE_AUDIO = "io.rong.intent.action.voip.SINGLEAUDIO";
    public static final String ACTION_SINGLE_VIDEO = "io.rong.intent.action.voip.SINGLEVIDEO";
    public static final String ACTION_MULTI_AUDIO = "io.rong.intent.action.voip.MULTIAUDIO";
    public static final String ACTION_MULTI_VIDEO = "io.rong.intent.action.voip.MULTIVIDEO";

    private TextView stateView;
    private String callId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rc_voip_call_screen);
        stateView = (TextView) findViewById(R.id.rc_voip_call_state);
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
        ((TextView) findViewById(R.id.rc_voip_call_title)).setText(TextUtils.join(", ", userIds));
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
        }
    }

    /** A call that another user started: it rings until it is accepted, hung up here (rejected) or ended by the caller. */
    private void answer(RongCallSession session) {
        if (session == null || session.getCallerUserId().equals(session.getSelfUserId())) {
            finish();
            return;
        }
        callId = session.getCallId();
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
    public void onError(int errorCode) {
        Toast.makeText(this, R.string.rc_voip_call_network_error, Toast.LENGTH_SHORT).show();
    }
}
