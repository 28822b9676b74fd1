/*
 * Drives channel membership over the shared socket. getEWBURL fetches a URL for a channel with
 * method 16; join, leave, ping and talk-type updates all use method 3 and are told apart by their
 * event header. Each request goes out only on a connected socket, except pings, which go through
 * the inherited sendRequest. A successful join starts a 10-second keep-alive timer: a ping
 * response resets a failure counter, and repeated ping failures broadcast a connection failure and
 * stop the timer. Outcomes reach the app as BlinkContext broadcasts and, for a join, as a user
 * list handed to OnJoinedListener.
 */
package com.belraren.blink.engine.binstack.binclient.brokers;

import android.os.Bundle;
import android.text.TextUtils;

import com.belraren.blink.BlinkEngine;
import com.belraren.blink.engine.binstack.binclient.BinClient;
import com.belraren.blink.engine.binstack.binclient.socket.BinSocket;
import com.belraren.blink.engine.binstack.bintransaction.BinTransaction;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinBody;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinRequest;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinResponse;
import com.belraren.blink.engine.binstack.json.module.User;
import com.belraren.blink.engine.binstack.util.BlinkSessionManager;
import com.belraren.blink.engine.binstack.util.FinLog;
import com.belraren.blink.engine.context.BlinkContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelBroker extends BaseBroker {

    public static String TAG = "ChannelBroker";

    // =========== Message ====================

    public static final int EVENT_GET = 1;
    public static final int EVENT_LEAVE = 2;
    public static final int EVENT_PING = 3;
    public static final int EVENT_JOIN = 4;
    public static final int EVENT_UPDATE_TALKTYPE = 5;

    /**
     * Refreshed from the client at the start of each request method, so each request uses the
     * socket the client holds at that moment.
     */
    private BinSocket _socket;

    /**
     * Binds to the BinClient singleton, so the inherited sendRequest used by keepAlive has a
     * client.
     */
    public ChannelBroker() {
        super._client = BinClient.getInstance();
    }

    /**
     * On a connected socket the outcome arrives later as an event_get_ewb broadcast. When the
     * socket is not connected, only an error is logged and no broadcast follows.
     */
    public void getEWBURL(String channelId) {
        FinLog.i(TAG, "ChannelBroker.getEWBURL");
        _socket = BinClient.getInstance().getSocket();
        BinRequest req = BaseBroker.getRequest((byte) 16,
                EVENT_GET);
        addHeader(req, (byte) 18, channelId);
        if (_socket != null && _socket.isConnected()) {
            _socket.getManager().create(req, this).sendRequest();
        } else {
            FinLog.e("broker init error client == null. sendRequest: getEWBURL");
        }
    }

    /**
     * Set by join and read by keepAlive and updateTalkType, so join must run first; leave takes
     * its own channel id and leaves this field unchanged.
     */
    String channelId;

    /**
     * Resets the ping failure count and clears channelLeft first, so a join after an earlier leave
     * can start the keep-alive timer again once the server accepts.
     */
    public void join(String quality, String channelid, int role, String userId) {
        keepAliveFailedTimes = 0;
        channelLeft = false;

        this.channelId = channelid;

        FinLog.i(TAG, "ChannelBroker.join");
        _socket = _client.getSocket();
        BinRequest req = BaseBroker.getRequest((byte) 3, EVENT_JOIN);
        addHeader(req, (byte) 18, channelid);
        // Header 10 is 2 for the observer user type and 1 otherwise; header 22 below is 0 when
        // audio-only and 1 otherwise.
        addHeader(req, (byte) 10, BlinkContext.ConfigParameter.userType == BlinkEngine.UserType.Blink_User_Observer ? 2L : 1L);
        addHeader(req, (byte) 20, BlinkSessionManager.getInstance().getString("blink_uuid"));
        addHeader(req, (byte) 21, 2L);

        // Header 32 is added only when the config flag hasMediaId is set.
        if (BlinkContext.ConfigParameter.hasMediaId)
            addHeader(req, (byte) 32, userId);
        addHeader(req, (byte) 19, role);
        addHeader(req, (byte) 22, BlinkContext.ConfigParameter.isAudioOnly ? 0L : 1L);
        addBody(req, new BinBody(quality));
        // Unlike the other requests, a join that cannot be sent is broadcast as
        // event_connection_failed, the same broadcast a failed join response produces.
        if (_socket != null && _socket.isConnected()) {
            _socket.getManager().create(req, this).sendRequest();
        } else {
            BlinkContext.getInstance()
                    .getBroadcast()
                    .sendBroadcast("event_connection_failed",
                            1048580);
            FinLog.e("broker init error client == null. sendRequest: EVENT_JOIN");
        }
    }

    public void leave(String channelid) {
        // The flag is set and the timer cancelled before the leave request is sent. This way a
        // late join response cannot restart pings, and pinging stops even if the leave request
        // itself fails.
        channelLeft = true;
        exitScheduleKeepAlive();
        FinLog.i(TAG, "ChannelBroker.leave");
        _socket = BinClient.getInstance().getSocket();
        BinRequest req = BaseBroker.getRequest((byte) 3, EVENT_LEAVE);
        addHeader(req, (byte) 18, channelid);
        if (_socket != null && _socket.isConnected()) {
            _socket.getManager().create(req, this).sendRequest();
        } else {
            FinLog.e("broker init error client == null. sendRequest: leave");
        }
    }

    /**
     * Runs on the Timer thread. It sends through the inherited sendRequest, which checks only that
     * _client is set, not whether the socket is connected.
     */
    public void keepAlive() {
        FinLog.i(TAG, "ChannelBroker.keepAlive");
        _socket = BinClient.getInstance().getSocket();

        BinRequest req = BaseBroker.getRequest((byte) 3, EVENT_PING);

        addHeader(req, (byte) 18, channelId);
        FinLog.e(TAG, "-x-x-x-x-x-x channel broker send keepAlive........");
        sendRequest(req);
    }

    /**
     * Reads the audio-only flag at call time, so the flag must be changed before calling; the
     * server's answer is only logged.
     */
    public void updateTalkType() {
        _socket = BinClient.getInstance().getSocket();

        FinLog.i(TAG, "xxxxxx ChannelBroker  updateTalkType: " + (BlinkContext.ConfigParameter.isAudioOnly ? 0 : 1));

        BinRequest req = BaseBroker.getRequest((byte) 3, EVENT_UPDATE_TALKTYPE);

        addHeader(req, (byte) 22, BlinkContext.ConfigParameter.isAudioOnly ? 0L : 1L);

        addHeader(req, (byte) 18, channelId);
        if (_socket != null && _socket.isConnected()) {
            _socket.getManager().create(req, this).sendRequest();
        } else {
            FinLog.e("broker init error client == null. sendRequest: updateTalkType");
        }
    }


    @Override
    public void onResponseOk(BinTransaction transaction, BinResponse resp) {
        // Method 16 is checked before the event switch because getEWBURL's request carries
        // EVENT_GET, which has no case below.
        if (transaction.request().isMethod((byte) 16)) {
            Bundle bundle = new Bundle();
            bundle.putString("key", resp.getBody().getString());
            FinLog.i(TAG, "get EWB url successfully: " + resp.getBody().getString());
            BlinkContext
                    .getInstance()
                    .getBroadcast()
                    .sendBroadcast("event_get_ewb",
                            1048579, bundle);
            return;
        }

        switch (getEvent(transaction)) {
            case EVENT_PING:

                // Any successful ping clears the count of consecutive failures.
                keepAliveFailedTimes = 0;
                FinLog.e(TAG, "-x-x-x-x-x-x channel broker send keepAlive onResponse OK !");
                break;
            case EVENT_LEAVE:
                FinLog.i(TAG, "leave channel successfully");
                BlinkContext
                        .getInstance()
                        .getBroadcast()
                        .sendBroadcast("event_leave_channel",
                                1048579);
                break;
            case EVENT_UPDATE_TALKTYPE:
                FinLog.d("xxxxxx updateType OnResponse OK !");

                break;
            case EVENT_JOIN:
                FinLog.i(TAG, "join channel successfully!");
                // Pings start only once the server accepts the join; startScheduleKeepAlive
                // returns early if leave was called in the meantime.
                startScheduleKeepAlive();
                BlinkContext
                        .getInstance()
                        .getBroadcast()
                        .sendBroadcast("event_join_channel",
                                1048579);
                try {
                    // With exactly two bodies, the user list comes from the second; otherwise it
                    // comes from the first. Any exception in this block is caught by the outer
                    // handler, and then the listener is skipped.
                    BinBody body = resp.getBodys().size() == 2 ? resp.getBodys().get(1)
                            : resp.getBody();
                    String usersJson = body.getString();
                    FinLog.d(TAG, "body-----" + usersJson);


                    if (!TextUtils.isEmpty(usersJson)) {
                        List<User> users = new ArrayList<User>();
                        JSONArray jsonArray;
                        try {
                            jsonArray = new JSONArray(usersJson);

                            // An empty array, or one whose first entry is JSON null, yields no
                            // users, but the listener still receives the empty list.
                            if (jsonArray == null || jsonArray.isNull(0)) {

                            } else {
                                // Each entry needs userId and type, or getString or getLong throws
                                // and parsing stops; talktype defaults to 1. Example:
                                // [{"userId":"a","type":1}] gives one User with type 1 and
                                // talktype 1.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    User user = new User();
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    String userId = object.getString("userId");
                                    user.userId = userId;
                                    long type = object.getLong("type");
                                    user.type = type;
                                    long talktype = 1;
                                    if (object.has("talktype")) {
                                        talktype = object.getLong("talktype");
                                    }
                                    user.talktype = talktype;
                                    users.add(user);

                                    FinLog.d(TAG, "userId-----" + userId + "  type----" + type + " talktype---- " + talktype);
                                }

                            }

                        } catch (Exception e) {

                            // A parse error ends the loop but falls through, so the listener
                            // receives the users read before the bad entry.
                            e.printStackTrace();
                        }

                        // users is never null here, so the listener, when one is set, is called
                        // after every successful join whose body text is non-empty.
                        if (onJoinedListener != null && users != null) {
                            onJoinedListener.succeed(users);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
    }

    @Override
    public void onRespNotOk(byte failType, BinTransaction transaction) {
        // A failed method 16 request reuses the event_get_ewb broadcast name, with code 1048580
        // and no bundle.
        if (transaction.request().isMethod((byte) 16)) {
            FinLog.e(TAG, "get EWB url failed: " + failType);
            BlinkContext
                    .getInstance()
                    .getBroadcast()
                    .sendBroadcast("event_get_ewb",
                            1048580);
            return;
        }
        switch (getEvent(transaction)) {
            case EVENT_PING:

                FinLog.e(TAG, "channel broker onRespNotOk:  EVENT_PING  times == " + keepAliveFailedTimes + " failedType: " + failType);

                // Every failure kind, whether a non-OK code, a send failure or a timeout, counts
                // toward the keep-alive limit.
                keepAliveFailed();

                break;
            case EVENT_LEAVE:
                FinLog.e(TAG, "channel broker onRespNotOk:  EVENT_LEAVE     \nfailedType:   " + failType);

                BlinkContext
                        .getInstance()
                        .getBroadcast()
                        .sendBroadcast("event_leave_channel",
                                1048580);
                break;
            case EVENT_UPDATE_TALKTYPE:

                FinLog.d("xxxxxx updateType OnResponse Not OK !!!!!FailType : " + failType);
                break;
            case EVENT_JOIN:
                FinLog.e(TAG, "channel broker onRespNotOk: EVENT_JOIN     \nfailedType:  " + failType);
                // A rejected or failed join is surfaced as a connection failure, and no keep-alive
                // timer is started.
                BlinkContext
                        .getInstance()
                        .getBroadcast()
                        .sendBroadcast("event_connection_failed",
                                1048580);
                break;
        }
    }

    // ==============schedule KeepAlive=======================
    private OnJoinedListener onJoinedListener;

    public void setOnJoinedListener(OnJoinedListener l) {
        onJoinedListener = l;
    }

    public interface OnJoinedListener {
        void succeed(List<User> users);
    }

    /**
     * Ten seconds, used both as the first delay and as the repeat interval.
     */
    private static final long KEEP_USER_ALIVE_PERIOD = 10 * 1000;
    private Timer keepAliveTimer = null;
    /**
     * volatile because join and leave may write it on a different thread from the callback that
     * reads it in startScheduleKeepAlive.
     */
    private volatile boolean channelLeft = false;
    private int keepAliveFailedTimes = 0;

    /**
     * Synchronized with exitScheduleKeepAlive, so a start and a cancel cannot interleave on
     * keepAliveTimer. Any existing timer is cancelled first, so repeated join successes never
     * leave two timers pinging.
     */
    private synchronized void startScheduleKeepAlive() {
        if (channelLeft) {
            return;
        }
        try {
            // 定时向server发送请求检测网络状态
            if (keepAliveTimer != null) {
                exitScheduleKeepAlive();
            }
            keepAliveTimer = new Timer();
            keepAliveTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    keepAlive();
                }
            }, KEEP_USER_ALIVE_PERIOD, KEEP_USER_ALIVE_PERIOD);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when no timer exists. A cancelled Timer cannot be rescheduled, which is why
     * each start creates a new one.
     */
    private synchronized void exitScheduleKeepAlive() {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
    }

    private void keepAliveFailed() {
        // The test runs before the increment, so the broadcast fires on the fifth consecutive
        // failure: counts 0 through 3 only increment, and at 4 the test passes. After the reset,
        // the increment below leaves the count at 1, so another trigger would need four more
        // failures, though the timer is stopped by then.
        if (keepAliveFailedTimes > 3) {
            BlinkContext
                    .getInstance()
                    .getBroadcast()
                    .sendBroadcast("event_connection_failed",
                            1048580);
            exitScheduleKeepAlive();
            keepAliveFailedTimes = 0;
            FinLog.e(TAG, "-x-x-x-x-x-x Keep Alive Failed!!! Stop Timer and Leave Channel........");
        }
        keepAliveFailedTimes++;


    }
}
