// Stand-in for the call SDK's client: no media engine (a device); it keeps call sessions and their states and runs the listener's hooks.
package io.rong.calllib;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.rong.calllib.message.CallInviteMessage;
import io.rong.calllib.message.CallSTerminateMessage;
import io.rong.common.RLog;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

public class RongCallClient {
    private static final String TAG = "RongCallClient";
    private static RongCallClient instance;
    private static IRongCallSignalSender signalSender;
    private static String engineHost;
    private static String enginePort;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RongCallSession session;
    private IRongCallListener listener;

    public static synchronized RongCallClient getInstance() {
        if (instance == null) {
            instance = new RongCallClient();
        }
        return instance;
    }

    /** Kept for the engine that a real build would reach; nothing connects to it here. */
    public static void setEngineServerInfo(String host, String port) {
        engineHost = host;
        enginePort = port;
    }

    /** Signals of the calls (invitation, end) then go through the app's sender instead of the IM channel. */
    public static void setCallSignalSender(IRongCallSignalSender sender) {
        signalSender = sender;
    }

    public void setVoIPCallListener(IRongCallListener listener) {
        this.listener = listener;
    }

    public RongCallSession getCallSession() {
        return session;
    }

    /** Starts a call from the current user; gives its id, or null while another call runs. */
    public String startCall(io.rong.imlib.model.Conversation.ConversationType type, String targetId, List<String> userIds,
                            RongCallCommon.CallMediaType mediaType, String extra) {
        if (session != null) {
            return null;
        }
        final String self = RongIMClient.getInstance().getCurrentUserId();
        final RongCallSession call = new RongCallSession(UUID.randomUUID().toString(), type, targetId, mediaType, self, self, extra);
        call.getParticipantProfileList().add(new CallUserProfile(self, mediaType, RongCallCommon.CallStatus.OUTGOING));
        for (String userId : userIds) {
            call.getParticipantProfileList().add(new CallUserProfile(userId, mediaType, RongCallCommon.CallStatus.INCOMING));
        }
        session = call;
        final List<String> invited = new ArrayList<>(userIds);
        if (signalSender != null) {
            signalSender.getMediaId(new IRongCallSignalSender.GetMediaIdCallback() {
                @Override
                public void onGotMediaId(String mediaId) {
                    signal(invited, Message.obtain(call.getTargetId(), call.getConversationType(),
                            new CallInviteMessage(call.getCallId(), mediaId, call.getMediaType(), invited)));
                }

                @Override
                public void onError(int errorCode) {
                    RLog.e(TAG, "getMediaId failed " + errorCode);
                    end(call, RongCallCommon.CallDisconnectedReason.NETWORK_ERROR);
                }
            });
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCallOutgoing(call, null);
                    for (String userId : invited) {
                        listener.onRemoteUserInvited(userId, call.getMediaType());
                    }
                }
            }
        });
        return call.getCallId();
    }

    /** The call is answered: it becomes active. */
    public void acceptCall(String callId) {
        final RongCallSession call = session;
        if (call == null || !call.getCallId().equals(callId)) {
            return;
        }
        call.setActiveTime(System.currentTimeMillis());
        for (CallUserProfile profile : call.getParticipantProfileList()) {
            profile.setCallStatus(RongCallCommon.CallStatus.CONNECTED);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCallConnected(call, null);
                }
            }
        });
    }

    /** Ends the call: hung up when it was active, cancelled when it never was. */
    public void hangUpCall(String callId) {
        RongCallSession call = session;
        if (call == null || !call.getCallId().equals(callId)) {
            return;
        }
        end(call, call.getActiveTime() > 0 ? RongCallCommon.CallDisconnectedReason.HANGUP : RongCallCommon.CallDisconnectedReason.CANCEL);
    }

    public void hangUpCall() {
        if (session != null) {
            hangUpCall(session.getCallId());
        }
    }

    private void end(final RongCallSession call, final RongCallCommon.CallDisconnectedReason reason) {
        if (session != call) {
            return;
        }
        session = null;
        call.setEndTime(System.currentTimeMillis());
        for (CallUserProfile profile : call.getParticipantProfileList()) {
            profile.setCallStatus(RongCallCommon.CallStatus.IDLE);
        }
        long duration = call.getActiveTime() > 0 ? call.getEndTime() - call.getActiveTime() : 0;
        CallSTerminateMessage summary = CallSTerminateMessage.obtain(call.getMediaType(), duration, reason);
        if (signalSender != null) {
            List<String> others = new ArrayList<>();
            for (CallUserProfile profile : call.getParticipantProfileList()) {
                if (!profile.getUserId().equals(call.getSelfUserId())) {
                    others.add(profile.getUserId());
                }
            }
            signal(others, Message.obtain(call.getTargetId(), call.getConversationType(), summary));
        }
        if (RongIMClient.getInstance().getCurrentUserId() != null) {
            RongIMClient.getInstance().insertOutgoingMessage(call.getConversationType(), call.getTargetId(), Message.SentStatus.SENT, summary,
                    call.getEndTime(), null);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCallDisconnected(call, reason);
                }
            }
        });
    }

    private static void signal(List<String> targetIds, Message message) {
        message.setObjectName(message.getContent().getClass().getAnnotation(io.rong.imlib.MessageTag.class).value());
        signalSender.sendSignal(targetIds, message, null, null, new IRongCallSignalSender.SendSignalCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int errorCode) {
                RLog.e(TAG, "sendSignal failed " + errorCode);
            }
        });
    }
}
