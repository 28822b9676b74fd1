// Stand-in for the call SDK's client: no media engine (a device); it keeps call sessions and their states, carries the
// invite/accept/hang-up signals (through the app's signal sender when one is set, else as IM messages) and runs the listeners' hooks.
// A call's summary goes into its conversation (none for a call of no conversation); a callee's call takes the caller's conversation.
package io.rong.calllib;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.rong.calllib.message.CallSTerminateMessage;
import io.rong.calllib.message.CallSignalMessage;
import io.rong.common.RLog;
import io.rong.imlib.ModuleManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

public class RongCallClient {
    private static final String TAG = "RongCallClient";
    private static final RongCallClient instance = new RongCallClient();
    private static IRongCallSignalSender signalSender;
    private static IRongReceivedCallListener receivedCallListener;
    private static String engineHost;
    private static String enginePort;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RongCallSession session;
    private IRongCallListener listener;

    static {
        RongIMClient.registerMessageType(CallSignalMessage.class);
        RongIMClient.registerMessageType(CallSTerminateMessage.class);
        ModuleManager.addMessageRouter(new ModuleManager.MessageRouter() {
            @Override
            public boolean onReceived(Message message, int left, boolean offline, int cmdLeft) {
                if (!(message.getContent() instanceof CallSignalMessage)) {
                    return false;
                }
                instance.onSignal(message.getSenderUserId(), (CallSignalMessage) message.getContent());
                return true;
            }
        });
    }

    public static RongCallClient getInstance() {
        return instance;
    }

    /** Kept for the engine that a real build would reach; nothing connects to it here. */
    public static void setEngineServerInfo(String host, String port) {
        engineHost = host;
        enginePort = port;
    }

    /** Signals of the calls then go through the app's sender instead of the IM channel. */
    public static void setCallSignalSender(IRongCallSignalSender sender) {
        signalSender = sender;
    }

    public static void setReceivedCallListener(IRongReceivedCallListener listener) {
        receivedCallListener = listener;
    }

    public void setVoIPCallListener(IRongCallListener listener) {
        this.listener = listener;
    }

    public synchronized RongCallSession getCallSession() {
        return session;
    }

    /** Starts a call from the current user to those users (the current user among them counts once); gives its id, or null while another call runs. */
    public synchronized String startCall(Conversation.ConversationType type, String targetId, List<String> userIds,
                                         RongCallCommon.CallMediaType mediaType, String extra) {
        if (session != null) {
            return null;
        }
        String self = RongIMClient.getInstance().getCurrentUserId();
        final RongCallSession call = new RongCallSession(UUID.randomUUID().toString(), type, targetId, mediaType, self, self, extra);
        call.getParticipantProfileList().add(new CallUserProfile(self, mediaType, RongCallCommon.CallStatus.OUTGOING));
        session = call;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // The local video view is null in this stub even for a video call, unlike the
                    // call SDK, which hands the camera's preview view to onCallOutgoing for a
                    // video call.
                    listener.onCallOutgoing(call, null);
                }
            }
        });
        invite(call, userIds);
        return call.getCallId();
    }

    /** Invites more users to the running call; those already in it are skipped. */
    public synchronized void addParticipants(String callId, ArrayList<String> userIds) {
        RongCallSession call = session;
        if (call != null && call.getCallId().equals(callId)) {
            invite(call, userIds);
        }
    }

    /** Adds the users who are not yet in the call as its callees and sends each the invitation. */
    private void invite(final RongCallSession call, List<String> userIds) {
        final List<String> invited = new ArrayList<>();
        for (String userId : userIds) {
            if (!participantsOf(call).contains(userId)) {
                call.getParticipantProfileList().add(new CallUserProfile(userId, call.getMediaType(), RongCallCommon.CallStatus.INCOMING));
                invited.add(userId);
            }
        }
        if (invited.isEmpty()) {
            return;
        }
        if (signalSender != null) {
            signalSender.getMediaId(new IRongCallSignalSender.GetMediaIdCallback() {
                @Override
                public void onGotMediaId(String mediaId) {
                    signal(invited, new CallSignalMessage(CallSignalMessage.INVITE, call.getCallId(), mediaId, call.getMediaType(),
                            participantsOf(call), null, call.getConversationType(), call.getTargetId()));
                }

                @Override
                public void onError(int errorCode) {
                    RLog.e(TAG, "getMediaId failed " + errorCode);
                    end(call, RongCallCommon.CallDisconnectedReason.NETWORK_ERROR, false);
                }
            });
        } else {
            signal(invited, new CallSignalMessage(CallSignalMessage.INVITE, call.getCallId(), null, call.getMediaType(), participantsOf(call), null,
                    call.getConversationType(), call.getTargetId()));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    for (String userId : invited) {
                        listener.onRemoteUserInvited(userId, call.getMediaType());
                    }
                }
            }
        });
    }

    /** Answers the incoming call: it becomes active here and at the caller. */
    public synchronized void acceptCall(String callId) {
        RongCallSession call = session;
        if (call == null || !call.getCallId().equals(callId) || call.getActiveTime() > 0) {
            return;
        }
        List<String> caller = new ArrayList<>();
        caller.add(call.getCallerUserId());
        signal(caller, new CallSignalMessage(CallSignalMessage.ACCEPT, callId, null, call.getMediaType(), participantsOf(call), null));
        connected(call);
    }

    /** Ends the call here and for the others: hung up when active, else cancelled by the caller or rejected by the callee. */
    public synchronized void hangUpCall(String callId) {
        RongCallSession call = session;
        if (call == null || !call.getCallId().equals(callId)) {
            return;
        }
        end(call, call.getActiveTime() > 0 ? RongCallCommon.CallDisconnectedReason.HANGUP
                : call.getCallerUserId().equals(call.getSelfUserId()) ? RongCallCommon.CallDisconnectedReason.CANCEL
                : RongCallCommon.CallDisconnectedReason.REJECT, true);
    }

    public synchronized void hangUpCall() {
        if (session != null) {
            hangUpCall(session.getCallId());
        }
    }

    private synchronized void onSignal(final String sender, CallSignalMessage signal) {
        RongCallSession call = session;
        if (CallSignalMessage.INVITE.equals(signal.getKind())) {
            if (call != null) {
                List<String> caller = new ArrayList<>();
                caller.add(sender);
                signal(caller, new CallSignalMessage(CallSignalMessage.HANGUP, signal.getCallId(), null, signal.getMediaType(), caller,
                        RongCallCommon.CallDisconnectedReason.BUSY_LINE));
                return;
            }
            String self = RongIMClient.getInstance().getCurrentUserId();
            List<String> others = new ArrayList<>(signal.getUserIds());
            others.remove(self);
            // the caller's conversation: a one-to-one call's is the private chat with the caller here; an invitation that names
            // none is one-to-one with two users, else of no conversation
            Conversation.ConversationType type = signal.getConversationType() != null ? signal.getConversationType()
                    : others.size() > 1 ? Conversation.ConversationType.NONE : Conversation.ConversationType.PRIVATE;
            final RongCallSession incoming = new RongCallSession(signal.getCallId(), type,
                    type == Conversation.ConversationType.PRIVATE ? sender : signal.getTargetId(), signal.getMediaType(), sender, self, null);
            for (String userId : signal.getUserIds()) {
                incoming.getParticipantProfileList().add(new CallUserProfile(userId, signal.getMediaType(),
                        userId.equals(sender) ? RongCallCommon.CallStatus.OUTGOING : RongCallCommon.CallStatus.INCOMING));
            }
            session = incoming;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (receivedCallListener != null) {
                        receivedCallListener.onReceivedCall(incoming);
                    }
                }
            });
        } else if (call != null && call.getCallId().equals(signal.getCallId())) {
            if (CallSignalMessage.ACCEPT.equals(signal.getKind())) {
                if (call.getActiveTime() == 0) {
                    connected(call);
                }
            } else if (CallSignalMessage.HANGUP.equals(signal.getKind())) {
                List<String> others = participantsOf(call);
                others.remove(call.getSelfUserId());
                if (!others.contains(sender)) {
                    return; // one who isn't (or no longer is) in this call
                }
                if (others.size() > 1 && signal.getReason() != RongCallCommon.CallDisconnectedReason.CANCEL) {
                    // one of several others leaves: the call goes on with the rest
                    call.getParticipantProfileList().remove(participantsOf(call).indexOf(sender));
                    final RongCallCommon.CallDisconnectedReason reason = remote(signal.getReason());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onRemoteUserLeft(sender, reason);
                            }
                        }
                    });
                } else {
                    end(call, remote(signal.getReason()), false);
                }
            }
        }
    }

    private static RongCallCommon.CallDisconnectedReason remote(RongCallCommon.CallDisconnectedReason reason) {
        if (reason == null) {
            return RongCallCommon.CallDisconnectedReason.REMOTE_HANGUP;
        }
        switch (reason) {
            case CANCEL:
                return RongCallCommon.CallDisconnectedReason.REMOTE_CANCEL;
            case REJECT:
                return RongCallCommon.CallDisconnectedReason.REMOTE_REJECT;
            case BUSY_LINE:
                return RongCallCommon.CallDisconnectedReason.REMOTE_BUSY_LINE;
            case NO_RESPONSE:
                return RongCallCommon.CallDisconnectedReason.REMOTE_NO_RESPONSE;
            default:
                return RongCallCommon.CallDisconnectedReason.REMOTE_HANGUP;
        }
    }

    private void connected(final RongCallSession call) {
        call.setActiveTime(System.currentTimeMillis());
        for (CallUserProfile profile : call.getParticipantProfileList()) {
            profile.setCallStatus(RongCallCommon.CallStatus.CONNECTED);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // onCallConnected also gets a null local video view in this stub for audio and
                    // video alike, unlike the call SDK, which passes the camera's preview view
                    // when the call is a video call.
                    listener.onCallConnected(call, null);
                }
            }
        });
    }

    private void end(final RongCallSession call, final RongCallCommon.CallDisconnectedReason reason, boolean tellOthers) {
        if (session != call) {
            return;
        }
        session = null;
        call.setEndTime(System.currentTimeMillis());
        for (CallUserProfile profile : call.getParticipantProfileList()) {
            profile.setCallStatus(RongCallCommon.CallStatus.IDLE);
        }
        if (tellOthers) {
            List<String> others = participantsOf(call);
            others.remove(call.getSelfUserId());
            signal(others, new CallSignalMessage(CallSignalMessage.HANGUP, call.getCallId(), null, call.getMediaType(), others, reason));
        }
        long duration = call.getActiveTime() > 0 ? call.getEndTime() - call.getActiveTime() : 0;
        if (RongIMClient.getInstance().getCurrentUserId() != null && call.getConversationType() != Conversation.ConversationType.NONE) {
            RongIMClient.getInstance().insertOutgoingMessage(call.getConversationType(), call.getTargetId(), Message.SentStatus.SENT,
                    CallSTerminateMessage.obtain(call.getMediaType(), duration, reason), call.getEndTime(), null);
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

    private static List<String> participantsOf(RongCallSession call) {
        List<String> ids = new ArrayList<>();
        for (CallUserProfile profile : call.getParticipantProfileList()) {
            ids.add(profile.getUserId());
        }
        return ids;
    }

    /** Each signal goes to each user as a private message, through the app's sender when set. */
    private static void signal(List<String> userIds, CallSignalMessage signal) {
        if (signalSender != null) {
            Message message = Message.obtain(userIds.isEmpty() ? null : userIds.get(0), Conversation.ConversationType.PRIVATE, signal);
            message.setObjectName("RC:VCSignal");
            signalSender.sendSignal(userIds, message, null, null, new IRongCallSignalSender.SendSignalCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(int errorCode) {
                    RLog.e(TAG, "sendSignal failed " + errorCode);
                }
            });
            return;
        }
        for (String userId : userIds) {
            RongIMClient.getInstance().sendMessage(Message.obtain(userId, Conversation.ConversationType.PRIVATE, signal), null, null, null);
        }
    }
}
