/*
 * Tracks at most one conference call for the current user with a two-state machine, idle and
 * in-conference. The machine is driven by events the app posts (create, invite, remove, redial,
 * mute, quit, destroy) and by events that wrap received call-update, participant-update and ping
 * messages. The callSession field is shared by both states and by every HTTP callback, and a
 * non-null value means a call is active. Server requests go through ConferenceCallHttpHelper, and
 * their results switch state by posting EVENT_TRANSITION_TO_CONFERENCE or EVENT_TRANSITION_TO_IDLE
 * to the machine's own handler. Listener notifications are re-posted to the main thread, and a
 * call is written to the call log when it closes or when this user quits.
 */
package cn.rongcloud.rce.lib.conference;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.CallLogTask;
import cn.rongcloud.rce.lib.calllog.CallLogDetailInfo;
import cn.rongcloud.rce.lib.calllog.CallLogInfo;
import cn.rongcloud.rce.lib.calllog.CallStatus;
import cn.rongcloud.rce.lib.calllog.CallType;
import cn.rongcloud.rce.lib.conference.message.ConferenceCallParticipantUpdateMessage;
import cn.rongcloud.rce.lib.conference.message.ConferenceCallPingMessage;
import cn.rongcloud.rce.lib.conference.message.ConferenceCallUpdateMessage;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallEndReason;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallInfo;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallParticipantStatus;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallParticipantStatusInfo;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallSetupInfo;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallStatus;
import cn.rongcloud.rce.lib.conference.net.ConferenceCallHttpHelper;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import io.rong.calllib.RongCallClient;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.common.DeviceUtils;
import io.rong.imlib.model.Message;
import io.rong.imlib.stateMachine.State;
import io.rong.imlib.stateMachine.StateMachine;

import java.util.ArrayList;
import java.util.List;

/**
 * Events 10 to 16 are requests from the app and 30 to 32 carry a received Message in msg.obj.
 * Events 33 and 34 are posted internally so that a state change runs inside processMessage on the
 * machine's thread.
 */
class ConferenceCallManager extends StateMachine {
    /**
     * 状态机事件 创建会议电话
     */
    static final int EVENT_CREATE = 10;
    /**
     * 状态机事件 结束会议电话
     */
    static final int EVENT_DESTROY = 11;
    /**
     * 状态机事件 退出会议电话
     */
    static final int EVENT_QUIT = 12;
    /**
     * 状态机事件 添加成员
     */
    static final int EVENT_INVITE = 13;
    /**
     * 状态机事件 移除成员
     */
    static final int EVENT_REMOVE = 14;
    /**
     * 状态机事件 重拨成员
     */
    static final int EVENT_REDIAL = 15;
    /**
     * 状态机事件 设置静音状态
     */
    static final int EVENT_SET_MUTE = 16;
    /**
     * 状态机事件 收到会议电话变更消息
     */
    static final int EVENT_RECEIVED_CALL_UPDATE_MSG = 30;
    /**
     * 状态机事件 收到会议成员变更消息
     */
    static final int EVENT_RECEIVED_PARTICIPANT_UPDATE_MSG = 31;
    /**
     * 状态机事件 收到会议电话心跳消息
     */
    static final int EVENT_RECEIVED_PING_MSG = 32;
    /**
     * 状态机事件 会议电话结束，恢复空闲状态
     */
    static final int EVENT_TRANSITION_TO_IDLE = 33;
    /**
     * 状态机事件 会议电话开始，转换为会议中状态
     */
    static final int EVENT_TRANSITION_TO_CONFERENCE = 34;

    private static final String TAG = ConferenceCallManager.class.getSimpleName();

    /**
     * Both states are inner classes that read and write callSession directly; inConferenceState is
     * registered with idleState as its parent.
     */
    private State idleState = new IdleState();
    private State inConferenceState = new InConferenceState();
    /**
     * A non-null value means a call is active. Both states, all HTTP callbacks and
     * getConferenceCallInfo read it, and it is replaced or set to null in several places, so most
     * uses check it for null first.
     */
    private ConferenceCallSession callSession;
    /**
     * Cached by getMyUserId; stays empty until the IM client reports a non-empty user id.
     */
    private String myUserId;

    /**
     * Wraps the shared HttpClientHelper; the constructor also registers it as the call signal
     * sender of RongCallClient.
     */
    private ConferenceCallHttpHelper httpClientHelper;
    /**
     * Internal listener built in the constructor; each of its callbacks re-posts to the main
     * thread and forwards to weakRefConfCallListener.
     */
    private IConferenceCallListener conferenceCallListener;
    /**
     * The listener set by setConferenceCallListener. It is read when the posted runnable runs, not
     * when the event happens, so a listener swapped in between still receives the event.
     */
    private IConferenceCallListener weakRefConfCallListener;
    /**
     * Wrapper built by setReceivedConferenceCallListener that delivers on the main thread; it is
     * null until that method is called, and every use checks for null.
     */
    private IConferenceCallReceivedListener receivedConferenceCallListener;
    private Handler uiHandler;

    /**
     * Builds the HTTP helper and the main-thread handler, registers and starts the states, then
     * creates the forwarding listener.
     */
    public ConferenceCallManager(HttpClientHelper httpClientHelper) {
        super(TAG);
        this.httpClientHelper = new ConferenceCallHttpHelper(httpClientHelper);

        uiHandler = new Handler(Looper.getMainLooper());

        // The parent state is added before the child that names it, and the initial state is set
        // before start().
        addState(idleState);
        addState(inConferenceState, idleState);
        setInitialState(idleState);
        start();

        RongCallClient.setCallSignalSender(this.httpClientHelper);
        // Every callback below has the same shape: it captures its arguments as final, posts to
        // the main thread, and calls weakRefConfCallListener only if one is set at that moment;
        // otherwise the event is dropped.
        conferenceCallListener = new IConferenceCallListener() {

            @Override
            public void onConferenceCallConnected(final ConferenceCallInfo conferenceCallInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (weakRefConfCallListener != null) {
                            weakRefConfCallListener.onConferenceCallConnected(conferenceCallInfo);
                        }
                    }
                });
            }

            @Override
            public void onConferenceCallStarting() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (weakRefConfCallListener != null) {
                            weakRefConfCallListener.onConferenceCallStarting();
                        }
                    }
                });
            }

            @Override
            public void onConferenceCallTerminate(final ConferenceCallEndReason endReason) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (weakRefConfCallListener != null) {
                            weakRefConfCallListener.onConferenceCallTerminate(endReason);
                        }
                    }
                });
            }

            @Override
            public void onError(final ConferenceCallOperation operation, final ConferenceCallErrorCode errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (weakRefConfCallListener != null) {
                            weakRefConfCallListener.onError(operation, errorCode);
                        }
                    }
                });
            }

            @Override
            public void onParticipantStatusUpdate(final ConferenceCallParticipantStatusInfo conferenceCallParticipantStatusInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (weakRefConfCallListener != null) {
                            weakRefConfCallListener.onParticipantStatusUpdate(conferenceCallParticipantStatusInfo);
                        }
                    }
                });
            }
        };
    }

    /**
     * Copies each external participant into a new info object with user id, number and status, so
     * changing the returned objects does not touch the session. Returns an empty list when there
     * is no session or no external list.
     */
    private ArrayList<ConferenceCallParticipantStatusInfo> constructExternalParticipantsStatus() {
        ArrayList<ConferenceCallParticipantStatusInfo> externalParticipantsStatus = new ArrayList<>();
        if (callSession != null && callSession.getExternalParticipantsStatus() != null) {
            for (ConferenceCallParticipantStatusInfo participantStatus : callSession.getExternalParticipantsStatus()) {
                externalParticipantsStatus.add(new ConferenceCallParticipantStatusInfo(participantStatus.getUserId(), participantStatus.getMobileNumber(), participantStatus.getStatus()));
            }
        }
        return externalParticipantsStatus;
    }

    /**
     * Same copy for internal participants, keeping only user id and status. When a session exists,
     * its getParticipantsStatus list must be non-null here.
     */
    private ArrayList<ConferenceCallParticipantStatusInfo> constructParticipantsStatus() {
        ArrayList<ConferenceCallParticipantStatusInfo> participantsStatus = new ArrayList<>();
        if (callSession != null) {
            for (ConferenceCallParticipantStatusInfo participantStatus : callSession.getParticipantsStatus()) {
                participantsStatus.add(new ConferenceCallParticipantStatusInfo(participantStatus.getUserId(), participantStatus.getStatus()));
            }
        }
        return participantsStatus;
    }


    /**
     * Requires a session with an initiator. If this user started the call the result is OUTGOING.
     * Otherwise it is INCOMING, which becomes MISSED when this user's last status is
     * OUT_OF_SERVICE, DIALING or RINGING. For example, RINGING gives MISSED, while CONNECTED or a
     * null status keeps INCOMING.
     */
    private CallStatus getCallStatus() {
        CallStatus callStatus;
        if (callSession.getInitiator().equals(getMyUserId())) {
            callStatus = CallStatus.OUTGOING;
        } else {
            callStatus = CallStatus.INCOMING;
        }
        if (callStatus.equals(CallStatus.INCOMING)) {
            ConferenceCallParticipantStatus myStatus = callSession.getParticipantStatus(getMyUserId());
            if (myStatus != null && (myStatus.equals(ConferenceCallParticipantStatus.OUT_OF_SERVICE) ||
                    myStatus.equals(ConferenceCallParticipantStatus.DIALING) || myStatus.equals(ConferenceCallParticipantStatus.RINGING))) {
                callStatus = CallStatus.MISSED;
            }
        }
        return callStatus;
    }

    /**
     * Recovers a call from a ping when nothing is tracked locally. A session holding only the call
     * id is stored at once, so later pings are ignored while the lookup runs, and then the server
     * is asked for the full state. If this user is not a member the session is dropped. Otherwise
     * the initiator is filled in, the move to InConferenceState is posted, the start time becomes
     * the ping's sent time, and the app is told the call was RESUMED.
     */
    private void getConferenceCallInfo(final Message message) {
        ConferenceCallPingMessage content = (ConferenceCallPingMessage) message.getContent();
        callSession = new ConferenceCallSession();
        callSession.setCallId(content.getCallId());
        // This onFail replaces the shared default, so a failed lookup only clears the session and
        // reports no error.
        httpClientHelper.getConferenceCallStatus(callSession.getCallId(), new ConferenceCallback<ConferenceCallInfo>() {
            @Override
            public void onSuccess(ConferenceCallInfo conferenceCallInfo) {
                callSession.setParticipantsStatus(conferenceCallInfo.getParticipantStatusList());
                callSession.setExternalParticipantsStatus(conferenceCallInfo.getExternalParticipantStatusList());
                if (!callSession.isMemberInConference(getMyUserId())) {
                    callSession = null;
                    return;
                }
                callSession.setInitiator(conferenceCallInfo.getInitiator());

                // The state change is posted, not done directly, because this code runs in the
                // HTTP callback outside processMessage.
                getHandler().sendEmptyMessage(EVENT_TRANSITION_TO_CONFERENCE);
                conferenceCallInfo.setTime(message.getSentTime());
                callSession.setStartTime(message.getSentTime());
                if (receivedConferenceCallListener != null) {
                    receivedConferenceCallListener.onConferenceCallReceived(ConferenceCallReceivedType.RESUMED, conferenceCallInfo);
                }
            }

            @Override
            public void onFail(ConferenceCallErrorCode errorCode) {
                callSession = null;
            }
        });
    }

    /**
     * Asks the IM client again each time the cache is empty, so an id that is not yet known is
     * retried on the next call instead of being stored as missing.
     */
    private String getMyUserId() {
        if (!TextUtils.isEmpty(myUserId)) {
            return myUserId;
        } else {
            myUserId = RongIMClient.getInstance().getCurrentUserId();
        }
        return myUserId;
    }

    /**
     * Resets the session from an INITIATING update. The start time becomes the message's sent
     * time, and the participant lists are cleared and refilled from the message's ids and numbers.
     * The initiator is then marked CONNECTED, and connected is reported with the same sent time.
     * Used when a matching INITIATING update arrives in either state.
     */
    private void initiatorConferenceCallStatusUpdate(Message message, ConferenceCallUpdateMessage ccum) {
        callSession.setStartTime(message.getSentTime());
        callSession.clear();
        callSession.setInitiator(ccum.getInitiator());
        callSession.initParticipantsStatus(ccum.getParticipantIds());
        callSession.initExternalParticipantsStatus(ccum.getParticipantNumbers());
        callSession.updateParticipantStatus(callSession.getInitiator(), null, ConferenceCallParticipantStatus.CONNECTED);
        if (conferenceCallListener != null) {
            conferenceCallListener.onConferenceCallConnected(new ConferenceCallInfo(callSession.getInitiator(), constructParticipantsStatus(), constructExternalParticipantsStatus(), message.getSentTime()));
        }
    }

    /**
     * Requires a session whose end time is already set; both callers set it just before calling.
     * Participants come from the history lists, not from the current status lists. Duration is end
     * minus start in the units of the stored times: start 1000 and end 61000 give 60000.
     */
    private void insertCallLog() {
        CallLogInfo callLog = new CallLogInfo();
        callLog.setInitiator(callSession.getInitiator());
        callLog.setParticipantIds(callSession.getHistoryParticipantIds());
        callLog.setParticipantPhoneNumbers(callSession.getHistoryParticipantNumbers());
        CallStatus callStatus = getCallStatus();
        callLog.setStatus(callStatus);


        CallLogDetailInfo detailInfo = new CallLogDetailInfo();
        detailInfo.setType(CallType.CONFERENCE);
        detailInfo.setStatus(callStatus);
        detailInfo.setStartTime(callSession.getStartTime());
        detailInfo.setDuration(callSession.getEndTime() - callSession.getStartTime());
        CallLogTask.getInstance().insertCallLog(callLog, detailInfo);
    }

    /**
     * Builds "call_" + user id + "_" + current millis, for example "call_u1_1234", and replaces it
     * with DeviceUtils.ShortMD5 of that string. If the hash comes back empty, the readable string
     * is used as the id.
     */
    private String makeCallId() {
        String callId;
        callId = "call_" + getMyUserId() + "_" + System.currentTimeMillis();
        String tmp;
        tmp = DeviceUtils.ShortMD5(callId);
        if (!TextUtils.isEmpty(tmp)) {
            callId = tmp;
        }
        return callId;
    }

    /**
     * Always posts, even when already on the main thread, so delivery is asynchronous and follows
     * posting order.
     */
    private void runOnUiThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    /**
     * Returns a snapshot for the app, or null when no call is active. The lists are fresh copies,
     * and the time is the current clock, not the call's start time.
     */
    public ConferenceCallInfo getConferenceCallInfo() {
        ConferenceCallInfo conferenceCallInfo = null;
        if (callSession != null) {
            conferenceCallInfo = new ConferenceCallInfo();
            conferenceCallInfo.setInitiator(callSession.getInitiator());
            conferenceCallInfo.setParticipantStatusList(constructParticipantsStatus());
            conferenceCallInfo.setExternalParticipantStatusList(constructExternalParticipantsStatus());
            conferenceCallInfo.setTime(System.currentTimeMillis());
        }
        return conferenceCallInfo;
    }

    /**
     * Depends only on callSession. It turns true as soon as a create, ping or dialing update
     * stores a session, before the server has confirmed the call.
     */
    boolean isConferenceCallActive() {
        return callSession != null;
    }

    /**
     * The last listener set wins. Passing null stops further delivery, including events already
     * posted but not yet run.
     */
    void setConferenceCallListener(IConferenceCallListener l) {
        if (l != null) {
            weakRefConfCallListener = null;
        }
        weakRefConfCallListener = l;
        RceLog.i(TAG, "setConferenceCallListener, listener = " + l);
    }

    /**
     * Each call replaces the previous wrapper. The given listener is captured inside the wrapper,
     * and a null listener makes the wrapper do nothing on the main thread.
     */
    void setReceivedConferenceCallListener(final IConferenceCallReceivedListener receivedListener) {
        this.receivedConferenceCallListener = new IConferenceCallReceivedListener() {
            @Override
            public void onConferenceCallReceived(final ConferenceCallReceivedType type, final ConferenceCallInfo conferenceCallInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (receivedListener != null) {
                            receivedListener.onConferenceCallReceived(type, conferenceCallInfo);
                        }
                    }
                });
            }
        };
    }

    /**
     * Shared callback base in which subclasses supply onSuccess. Unless overridden, onFail reports
     * the error with operation NONE. For CONFERENCE_NOT_EXIST or MEMBER_NOT_IN_CONFERENCE it also
     * posts EVENT_TRANSITION_TO_IDLE; other codes keep the current state.
     */
    private abstract class ConferenceCallback<T> implements cn.rongcloud.rce.lib.conference.net.Callback<T> {
        @Override
        public void onFail(ConferenceCallErrorCode errorCode) {
            if (conferenceCallListener != null) {
                conferenceCallListener.onError(ConferenceCallOperation.NONE, errorCode);
                if (errorCode.equals(ConferenceCallErrorCode.CONFERENCE_NOT_EXIST)) {
                    getHandler().sendEmptyMessage(EVENT_TRANSITION_TO_IDLE);
                } else if (errorCode.equals(ConferenceCallErrorCode.MEMBER_NOT_IN_CONFERENCE)) {
                    getHandler().sendEmptyMessage(EVENT_TRANSITION_TO_IDLE);
                }
            }
        }
    }


    /**
     * Holds either no call or a call still being set up. It handles creation, incoming update,
     * participant and ping messages, and moves to InConferenceState once a call is confirmed.
     */
    private class IdleState extends State {

        @Override
        public void enter() {
            RceLog.d(TAG, "[" + getName() + "] enter ");
            // Entering idle drops any session left from a previous call.
            callSession = null;
        }

        @Override
        public boolean processMessage(android.os.Message msg) {
            RceLog.d(TAG, "[" + getName() + "] processMessage : " + msg.what);
            // Every event is consumed. Events with no case here, such as invite or quit, are
            // ignored while idle.
            switch (msg.what) {
                case EVENT_CREATE:
                    // 发起方发起会议电话
                    callSession = (ConferenceCallSession) msg.obj;
                    // msg.obj must be a ConferenceCallSession that already holds participant ids
                    // and numbers. It is stored before the request, so isConferenceCallActive is
                    // true while the request runs, and the generated id is the one sent to the
                    // server.
                    final String callId = makeCallId();
                    callSession.setCallId(callId);

                    final List<String> participantIds = callSession.getParticipantIds();
                    final List<String> participantNumbers = callSession.getParticipantNumbers();
                    // On success the session may be gone, for example after EVENT_DESTROY, and is
                    // then rebuilt from the server's call id and the captured lists. In either
                    // case the callback stamps the start time with the local clock, makes this
                    // user the initiator with status DIALING, and keeps the expiry time. It then
                    // posts the move to InConferenceState and reports starting.
                    httpClientHelper.startConferenceCall(callId, participantIds, participantNumbers, new ConferenceCallback<ConferenceCallSetupInfo>() {
                        @Override
                        public void onSuccess(ConferenceCallSetupInfo conferenceCallSetupInfo) {
                            RceLog.d(TAG, "startConferenceCall success callId = " + callId);
                            if (callSession == null) {
                                RceLog.d(TAG, "startConferenceCall onSuccess but callSession is null");
                                callSession = new ConferenceCallSession();
                                callSession.setCallId(conferenceCallSetupInfo.getCallId());
                                callSession.initParticipantsStatus(participantIds);
                                callSession.initExternalParticipantsStatus(participantNumbers);
                            }
                            callSession.setStartTime(System.currentTimeMillis());
                            callSession.setInitiator(getMyUserId());
                            callSession.updateParticipantStatus(getMyUserId(), null, ConferenceCallParticipantStatus.DIALING);
                            callSession.setExpiredTime(conferenceCallSetupInfo.getExpiredTime());
                            getHandler().sendEmptyMessage(EVENT_TRANSITION_TO_CONFERENCE);
                            if (conferenceCallListener != null) {
                                conferenceCallListener.onConferenceCallStarting();
                            }
                        }

                        @Override
                        public void onFail(ConferenceCallErrorCode errorCode) {
                            // This onFail overrides the default, so a creation failure reports
                            // operation CREATE and never posts a state change.
                            RceLog.d(TAG, "startConferenceCall Failed errorCode" + errorCode);
                            callSession = null;
                            if (conferenceCallListener != null) {
                                conferenceCallListener.onError(ConferenceCallOperation.CREATE, errorCode);
                            }
                        }
                    });
                    break;
                case EVENT_DESTROY:
                    // The session is cleared right after the stop request is sent, without waiting
                    // for the reply; a failed reply still goes through the default handling.
                    if (callSession != null) {
                        // 结束会议电话
                        httpClientHelper.stopConferenceCall(callSession.getCallId(), new ConferenceCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                RceLog.d(TAG, "stopConferenceCall Success");
                            }

                            @Override
                            public void onFail(ConferenceCallErrorCode errorCode) {
                                RceLog.d(TAG, "stopConferenceCall Failed errorCode " + errorCode);
                                super.onFail(errorCode);
                            }
                        });
                        callSession = null;
                    }

                    break;
                case EVENT_RECEIVED_CALL_UPDATE_MSG:
                    // 收到会议电话变更消息
                    Message message = (Message) msg.obj;
                    ConferenceCallUpdateMessage ccum = (ConferenceCallUpdateMessage) message.getContent();
                    // A matching call id means the update is for a session already stored here,
                    // such as one created locally. Only INITIATING acts: it resets the session and
                    // switches state directly, since this already runs inside processMessage.
                    if (callSession != null && callSession.getCallId().equals(ccum.getCallId())) {
                        // 本地已有相同会议电话ID的会话
                        if (ccum.getStatus().equals(ConferenceCallStatus.INITIATING)) {
                            initiatorConferenceCallStatusUpdate(message, ccum);
                            transitionTo(inConferenceState);
                        }
                    } else if (ccum.getStatus().equals(ConferenceCallStatus.INITIATING) && !TextUtils.isEmpty(ccum.getInitiator())) {
                        // 收到新的会议电话
                        callSession = new ConferenceCallSession();
                        // A new call needs status INITIATING and a non-empty initiator; any other
                        // update, including a non-initiating one for another call, is ignored. The
                        // session is filled from the message with the initiator marked CONNECTED.
                        // The message's sent time becomes both the start time and the time
                        // reported with RECEIVED.
                        callSession.setCallId(ccum.getCallId());
                        callSession.setInitiator(ccum.getInitiator());
                        callSession.setStatus(ccum.getStatus());
                        callSession.initParticipantsStatus(ccum.getParticipantIds());
                        callSession.initExternalParticipantsStatus(ccum.getParticipantNumbers());
                        callSession.updateParticipantStatus(callSession.getInitiator(), null, ConferenceCallParticipantStatus.CONNECTED);
                        callSession.setStartTime(message.getSentTime());
                        if (receivedConferenceCallListener != null) {
                            RceLog.d(TAG, "onConferenceCallReceived callId " + ccum.getCallId());
                            ConferenceCallInfo conferenceCallInfo = new ConferenceCallInfo(callSession.getInitiator(),
                                    constructParticipantsStatus(), constructExternalParticipantsStatus(), message.getSentTime());
                            receivedConferenceCallListener.onConferenceCallReceived(ConferenceCallReceivedType.RECEIVED, conferenceCallInfo);
                        }
                        transitionTo(inConferenceState);
                    }
                    break;
                case EVENT_RECEIVED_PARTICIPANT_UPDATE_MSG:
                    // 收到会议成员变更消息
                    final Message pum_msg = (Message) msg.obj;
                    final ConferenceCallParticipantUpdateMessage pum = (ConferenceCallParticipantUpdateMessage) pum_msg.getContent();
                    // With no session, only a DIALING update about this user starts anything. It
                    // shows the user is being called, so the call's full state is fetched from the
                    // server.
                    if (callSession == null) {
                        if (getMyUserId().equals(pum.getParticipantId()) && pum.getStatus().equals(ConferenceCallParticipantStatus.DIALING)) {
                            // 本用户正在被呼叫，向服务端查询会议电话信息
                            callSession = new ConferenceCallSession();
                            callSession.setCallId(pum.getCallId());
                            callSession.updateParticipantStatus(getMyUserId(), null, pum.getStatus());
                            callSession.setStartTime(pum_msg.getSentTime());
                            // Uses the plain Callback, not ConferenceCallback, so a failed lookup
                            // only clears the session.
                            httpClientHelper.getConferenceCallStatus(callSession.getCallId(), new cn.rongcloud.rce.lib.conference.net.Callback<ConferenceCallInfo>() {
                                @Override
                                public void onSuccess(ConferenceCallInfo conferenceCallInfo) {
                                    // This user's status is read before the server list replaces
                                    // the local one and written back afterwards, so the status
                                    // from the update survives. Otherwise this matches the ping
                                    // path, but it reports RECEIVED with the update's sent time.
                                    ConferenceCallParticipantStatus myStatus = callSession.getParticipantStatus(getMyUserId());
                                    callSession.setParticipantsStatus(conferenceCallInfo.getParticipantStatusList());
                                    callSession.setExternalParticipantsStatus(conferenceCallInfo.getExternalParticipantStatusList());
                                    if (!callSession.isMemberInConference(getMyUserId())) {
                                        callSession = null;
                                        return;
                                    }
                                    if(myStatus != null)
                                    callSession.updateParticipantStatus(getMyUserId(), null, myStatus);
                                    callSession.setInitiator(conferenceCallInfo.getInitiator());

                                    getHandler().sendEmptyMessage(EVENT_TRANSITION_TO_CONFERENCE);

                                    conferenceCallInfo.setTime(pum_msg.getSentTime());
                                    if (receivedConferenceCallListener != null) {
                                        receivedConferenceCallListener.onConferenceCallReceived(ConferenceCallReceivedType.RECEIVED, conferenceCallInfo);
                                    }
                                }

                                @Override
                                public void onFail(ConferenceCallErrorCode errorCode) {
                                    callSession = null;
                                }
                            });
                        }
                        break;
                    }
                    // With a session, updates for other calls are ignored. For the same call, only
                    // this user's own status is tracked while idle.
                    if (!pum.getCallId().equals(callSession.getCallId())) {
                        return true;
                    }
                    if (!(getMyUserId().equals(pum.getParticipantId())))
                        break;

                    callSession.updateParticipantStatus(pum.getParticipantId(), null, pum.getStatus());
                    break;
                case EVENT_RECEIVED_PING_MSG:
                    // 收到会议电话心跳消息
                    if (callSession != null) {
                        // A ping is used only to recover a call when none is tracked; with a
                        // session present it is ignored.
                        break;
                    }
                    Message ping_msg = (Message) msg.obj;
                    getConferenceCallInfo(ping_msg);
                    break;
                case EVENT_TRANSITION_TO_CONFERENCE:
                    // 转换到会议中状态
                    transitionTo(inConferenceState);
                    break;
            }
            return true;
        }
    }

    /**
     * Holds an active call. Requests are sent to the server with the current call id, and local
     * state changes only through received messages or posted events. A CLOSED call update or this
     * user's QUIT update logs the call and returns to idle. EVENT_TRANSITION_TO_IDLE, posted after
     * certain request failures, returns to idle without logging.
     */
    private class InConferenceState extends State {

        @Override
        public void enter() {
            RceLog.d(TAG, "[" + getName() + "] enter ");
        }

        @Override
        public boolean processMessage(android.os.Message msg) {
            RceLog.d(TAG, "[" + getName() + "] processMessage : " + msg.what);
            // Without a session every event is consumed and ignored. A ping passes this check but
            // has no case below, so it is ignored too.
            if (callSession == null && msg.what != EVENT_RECEIVED_PING_MSG) {
                return true;
            }
            switch (msg.what) {
                case EVENT_INVITE:
                    // 添加会议成员
                    ArrayList<String> participantIds = msg.getData().getStringArrayList("ids");
                    ArrayList<String> participantNumbers = msg.getData().getStringArrayList("numbers");
                    // Uses the plain Callback, so a failed invite reports operation ADD and never
                    // leaves the call.
                    httpClientHelper.addParticipants(callSession.getCallId(), participantIds, participantNumbers, new cn.rongcloud.rce.lib.conference.net.Callback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            RceLog.d(TAG, "addParticipants success");
                        }

                        @Override
                        public void onFail(ConferenceCallErrorCode errorCode) {
                            RceLog.d(TAG, "addParticipants failed errorCode = " + errorCode);
                            if (conferenceCallListener != null) {
                                conferenceCallListener.onError(ConferenceCallOperation.ADD, errorCode);
                            }
                        }
                    });
                    break;
                case EVENT_REMOVE:
                    // 移除会议成员
                    String myId = msg.getData().getString("id");
                    // The Bundle keys "id" and "number" name one participant. A failure uses the
                    // default handling and may return to idle.
                    String myNumber = msg.getData().getString("number");
                    httpClientHelper.removeParticipants(callSession.getCallId(), myId, myNumber, new ConferenceCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            RceLog.d(TAG, "removeParticipants success");
                        }

                        @Override
                        public void onFail(ConferenceCallErrorCode errorCode) {
                            RceLog.d(TAG, "removeParticipants failed errorCode = " + errorCode);
                            super.onFail(errorCode);
                        }
                    });
                    break;
                case EVENT_REDIAL:
                    // 重拨会议成员
                    String id = msg.getData().getString("id");
                    String number = msg.getData().getString("number");
                    httpClientHelper.redial(callSession.getCallId(), id, number, new ConferenceCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            RceLog.d(TAG, "redial success");
                        }

                        @Override
                        public void onFail(ConferenceCallErrorCode errorCode) {
                            RceLog.d(TAG, "redial failed errorCode = " + errorCode);
                            super.onFail(errorCode);
                        }
                    });
                    break;

                case EVENT_SET_MUTE:
                    // "muted" selects mute or unmute and reads false when absent, for the
                    // participant named by "id" and "number". Success is ignored, and a failure
                    // uses the default handling with operation NONE.
                    boolean mute = msg.getData().getBoolean("muted");
                    String partId = msg.getData().getString("id");
                    String partNumber = msg.getData().getString("number");
                    if (mute) {
                        httpClientHelper.mute(callSession.getCallId(), partId, partNumber, new ConferenceCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean result) {

                            }
                        });
                    } else {
                        httpClientHelper.unmute(callSession.getCallId(), partId, partNumber, new ConferenceCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean result) {

                            }
                        });
                    }
                    break;
                case EVENT_QUIT:
                    // 退出会议
                    httpClientHelper.quitConferenceCall(callSession.getCallId(), new ConferenceCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            RceLog.d(TAG, "quitConferenceCall success");
                        }

                        @Override
                        public void onFail(ConferenceCallErrorCode errorCode) {
                            super.onFail(errorCode);
                            RceLog.d(TAG, "quitConferenceCall Failed errorCode " + errorCode);
                        }
                    });
                    break;
                case EVENT_DESTROY:
                    // 结束会议电话
                    if (callSession != null) {
                        // Only asks the server to stop; the session and state stay until the
                        // CLOSED call update arrives.
                        httpClientHelper.stopConferenceCall(callSession.getCallId(), new ConferenceCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                RceLog.d(TAG, "stopConferenceCall success ");
                            }

                            @Override
                            public void onFail(ConferenceCallErrorCode errorCode) {
                                super.onFail(errorCode);
                                RceLog.d(TAG, "stopConferenceCall Failed errorCode " + errorCode);
                            }
                        });
                    }
                    break;
                case EVENT_TRANSITION_TO_IDLE:
                    // 转换到空闲状态
                    transitionTo(idleState);
                    break;
                case EVENT_RECEIVED_CALL_UPDATE_MSG:
                    // 收到会议电话变更消息
                    final Message cuMsg = (Message) msg.obj;
                    final ConferenceCallUpdateMessage ccum = (ConferenceCallUpdateMessage) cuMsg.getContent();
                    // Updates for other calls are ignored.
                    if (callSession != null && !ccum.getCallId().equals(callSession.getCallId())) {
                        return true;
                    }
                    callSession.setStatus(ccum.getStatus());

                    if (ccum.getStatus().equals(ConferenceCallStatus.CLOSED)) {
                        // The end time is the message's sent time; with a start of 1000 and a sent
                        // time of 61000 the logged duration is 60000. insertCallLog reads
                        // callSession, so it runs before the transition to idle.
                        callSession.setEndTime(cuMsg.getSentTime());
                        if (conferenceCallListener != null) {
                            RceLog.d(TAG, "onConferenceCallTerminate callId = " + ccum.getCallId() + " endReason = " + ccum.getEndReason());
                            conferenceCallListener.onConferenceCallTerminate(ccum.getEndReason());
                        }
                        insertCallLog();
                        // 会议终止，返回空闲状态
                        transitionTo(idleState);
                    } else if (ccum.getStatus().equals(ConferenceCallStatus.INITIATING)) {
                        // A repeated INITIATING update for this call rebuilds the participant
                        // lists and reports connected again.
                        if (callSession.getCallId().equals(ccum.getCallId())) {
                            // 会议开始，更新会议成员状态
                            initiatorConferenceCallStatusUpdate(cuMsg, ccum);
                        }
                    }
                    break;
                case EVENT_RECEIVED_PARTICIPANT_UPDATE_MSG:
                    // 收到会议成员变更消息
                    final Message pmMsg = (Message) msg.obj;
                    final ConferenceCallParticipantUpdateMessage pum = (ConferenceCallParticipantUpdateMessage) pmMsg.getContent();
                    // Updates for other calls are ignored.
                    if (!pum.getCallId().equals(callSession.getCallId())) {
                        return true;
                    }
                    // Every update for this call is forwarded to the app first, including this
                    // user's own QUIT.
                    if (conferenceCallListener != null) {
                        conferenceCallListener.onParticipantStatusUpdate(new ConferenceCallParticipantStatusInfo(pum.getParticipantId(), pum.getParticipantNumber(), pum.getStatus(), pmMsg.getSentTime()));
                    }
                    // When this user quits, the update's sent time ends the call, and the call is
                    // logged before returning to idle; the QUIT status itself is not stored.
                    if (getMyUserId().equals(pum.getParticipantId()) && pum.getStatus().equals(ConferenceCallParticipantStatus.QUIT)) {
                        // 本用户退出
                        RceLog.d(TAG, "myself quit callId " + pum.getCallId());
                        callSession.setEndTime(pmMsg.getSentTime());
                        insertCallLog();
                        transitionTo(idleState);
                        return true;
                    }
                    // Other members quitting are only logged here, and their status is then stored
                    // below like any other change.
                    if (pum.getStatus().equals(ConferenceCallParticipantStatus.QUIT)) {
                        // 其他成员退出
                        RceLog.d(TAG, "someone  quit callId = " + pum.getCallId() + " participant id=" + pum.getParticipantId());
                    }
                    // 成员状态变化
                    callSession.updateParticipantStatus(pum.getParticipantId(), pum.getParticipantNumber(), pum.getStatus());
                    break;
            }
            return true;
        }
    }
}
